// Stand-in for the Niagara framework's JobLog: the ordered log of a job step's messages, operations and outcome.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;

public class JobLog
{
  /** Log a plain message. */
  public void message(String msg) { add(new JobLogItem(JobLogItem.MESSAGE, msg, null)); }

  /** Log the start of an operation; it stays open until endSuccess or endFailed. */
  public synchronized void start(String msg)
  {
    open = new JobLogItem(JobLogItem.RUNNING, msg, null);
    add(open);
  }

  /** End the open operation successfully. */
  public synchronized void endSuccess()
  {
    if (open != null) open.end(JobLogItem.SUCCESS, null);
    open = null;
  }

  /** End the open operation with a failure (or log the failure if none is open). */
  public synchronized void endFailed(String msg)
  {
    if (open != null) open.end(JobLogItem.FAILED, msg);
    else add(new JobLogItem(JobLogItem.FAILED, msg, null));
    open = null;
  }

  /** Log a failure, with the throwable that caused it if any. */
  public void failed(String msg, Throwable cause) { add(new JobLogItem(JobLogItem.FAILED, msg, cause)); }

  /** Log the outcome of the work. */
  public void success(String msg) { add(new JobLogItem(JobLogItem.SUCCESS, msg, null)); }

  public synchronized JobLogItem[] getItems() { return items.toArray(new JobLogItem[items.size()]); }

  private synchronized void add(JobLogItem item) { items.add(item); }

  private final List<JobLogItem> items = new ArrayList<JobLogItem>();
  private JobLogItem open;
}
