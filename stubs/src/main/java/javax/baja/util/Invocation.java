// Stand-in for the Niagara framework's Invocation: a queued action invocation, run on a worker thread.
package javax.baja.util;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class Invocation implements Runnable, ICoalesceable
{
  public Invocation(BComponent target, Action action, BValue arg, Context cx)
  {
    this.target = target;
    this.action = action;
    this.arg = arg;
    this.cx = cx;
  }

  public void run() { target.doInvoke(action, arg, cx); }

  /** Two invocations of the same action on the same component without argument coalesce. */
  public Object getCoalesceKey() { return arg == null ? target.getHandle() + "/" + action.getName() : this; }

  public BComponent getTarget() { return target; }

  private final BComponent target;
  private final Action action;
  private final BValue arg;
  private final Context cx;
}
