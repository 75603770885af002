// Stand-in for the Niagara framework's InvalidEnumException.
package javax.baja.sys;

public class InvalidEnumException extends BajaRuntimeException
{
  public InvalidEnumException(String msg) { super(msg); }
  public InvalidEnumException(Throwable cause) { super(cause); }
}
