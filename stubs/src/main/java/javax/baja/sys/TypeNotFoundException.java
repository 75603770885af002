// Stand-in for the Niagara framework's TypeNotFoundException.
package javax.baja.sys;

public class TypeNotFoundException extends BajaRuntimeException
{
  public TypeNotFoundException(String msg) { super(msg); }
  public TypeNotFoundException(Throwable cause) { super(cause); }
}
