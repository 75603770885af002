// Stand-in for the Niagara framework's BJobStepDetails: the record of one run of a job step: its state, start and
// end times and a log of its messages, operations and outcome; disposing it removes it from its step.
package javax.baja.batchJob;

import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BJobStepDetails
  extends BComponent
  implements BIJobStepSummary, ICancelHint
{
  public static final Property state = newProperty(Flags.READONLY, BJobState.unknown, null);
  public BJobState getState() { return (BJobState)get(state); }

  public static final Property startTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }

  public static final Property endTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  public static final Action dispose = newAction(0, null);
  public void dispose() { invoke(dispose, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStepDetails.class);

////////////////////////////////////////////////////////////////
// Log
////////////////////////////////////////////////////////////////

  public JobLog log() { return log; }

  public void message(String msg) { log.message(msg); }
  public void message(String module, String key) { log.message(text(module, key, null)); }
  public void message(String module, String key, String arg) { log.message(text(module, key, new Object[] { arg })); }
  public void message(String module, String key, String[] args) { log.message(text(module, key, args)); }

  public void start(String module, String key, String arg) { log.start(text(module, key, new Object[] { arg })); }
  public void start(String module, String key, String[] args) { log.start(text(module, key, args)); }
  public void endSuccess() { log.endSuccess(); }
  public void endFailed(String module, String key, String[] args) { log.endFailed(text(module, key, args)); }

  public void failed(String module, String key) { fail(text(module, key, null), null); }
  public void failed(String module, String key, String arg) { fail(text(module, key, new Object[] { arg }), null); }
  public void failed(String module, String key, String[] args) { fail(text(module, key, args), null); }
  public void failed(String module, String key, Throwable cause)
  {
    fail(text(module, key, null) + (cause == null ? "" : ": " + cause.getMessage()), cause);
  }

  /** Log a failure whose lexicon key is in the module of this details' step (or of these details). */
  public void vaFailed(String key, Object... args)
  {
    BComplex parent = getParent();
    String module = (parent instanceof BJobStep ? parent : this).getType().getModuleName();
    fail(text(module, key, args.length == 0 ? null : args), null);
  }

  /** End successfully. */
  public void success() { complete(BJobState.success); }

  /** End in the given state; the first completion stands. */
  public void complete(BJobState s)
  {
    synchronized (this)
    {
      if (getState().isComplete()) return;
      set(state, s, null);
      set(endTime, BAbsTime.now(), null);
    }
    if (s == BJobState.success) log.success(s.getTag());
  }

  /** ICancelHint: true once the job of this details' step was canceled. */
  public boolean isCanceled()
  {
    BComplex parent = getParent();
    return parent instanceof BJobStep && ((BJobStep)parent).isCanceled();
  }

  public void doDispose() throws Exception
  {
    BComplex parent = getParent();
    if (parent instanceof BComponent) ((BComponent)parent).remove(this);
  }

  private void fail(String msg, Throwable cause) { log.failed(msg, cause); }

  private static String text(String module, String key, Object[] args)
  {
    Lexicon lex = Lexicon.make(module);
    return args == null ? lex.getText(key) : lex.getText(key, args);
  }

  private final JobLog log = new JobLog();
}
