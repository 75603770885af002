// Stand-in for the Niagara framework's JobLogItem: one entry of a JobLog (id, time, message, failure cause).
package javax.baja.job;

import java.io.PrintWriter;
import java.io.StringWriter;
import javax.baja.sys.BAbsTime;

public class JobLogItem
{
  public static final int MESSAGE = 0;
  public static final int RUNNING = 1;
  public static final int SUCCESS = 2;
  public static final int FAILED = 3;

  JobLogItem(int id, String message, Throwable cause)
  {
    this.id = id;
    this.message = message == null ? "" : message;
    this.timestamp = BAbsTime.now();
    if (cause != null)
    {
      StringWriter sw = new StringWriter();
      cause.printStackTrace(new PrintWriter(sw));
      details = sw.toString();
    }
  }

  synchronized void end(int id, String failure)
  {
    this.id = id;
    if (failure != null) message = message + ": " + failure;
  }

  public synchronized int getId() { return id; }
  public synchronized String getMessage() { return message; }
  public String getDetails() { return details; }

  public String toString() { return getMessage(); }

  private int id;
  private String message;
  private final BAbsTime timestamp;
  private String details = "";
}
