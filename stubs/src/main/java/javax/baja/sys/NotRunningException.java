// Stand-in for the Niagara framework's NotRunningException.
package javax.baja.sys;

public class NotRunningException extends BajaRuntimeException
{
  public NotRunningException() { super(); }
  public NotRunningException(String msg) { super(msg); }
  public NotRunningException(Throwable cause) { super(cause); }
  public NotRunningException(String msg, Throwable cause) { super(msg, cause); }
}
