// Stand-in for the Niagara framework's ModuleNotFoundException.
package javax.baja.sys;

public class ModuleNotFoundException extends BajaRuntimeException
{
  public ModuleNotFoundException(String msg) { super(msg); }
  public ModuleNotFoundException(Throwable cause) { super(cause); }
}
