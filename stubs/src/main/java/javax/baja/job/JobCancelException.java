// Stand-in for the Niagara framework's JobCancelException: thrown out of a job step when its job was canceled.
package javax.baja.job;

public class JobCancelException
  extends RuntimeException
{
  public JobCancelException() { super("job canceled"); }

  public JobCancelException(Throwable cause) { super("job canceled", cause); }
}
