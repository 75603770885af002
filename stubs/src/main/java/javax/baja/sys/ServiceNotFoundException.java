// Stand-in for the Niagara framework's ServiceNotFoundException.
package javax.baja.sys;

public class ServiceNotFoundException extends BajaRuntimeException
{
  public ServiceNotFoundException(String msg) { super(msg); }
  public ServiceNotFoundException(Throwable cause) { super(cause); }
}
