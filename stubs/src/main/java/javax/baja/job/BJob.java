// Stand-in for the Niagara framework's BJob: a job with its state, start and end times, and a cancel action that
// moves a running job to canceling (the work sees it and stops) and one not yet run to canceled.
package javax.baja.job;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJob
  extends BComponent
{
  public static final Property jobState = newProperty(Flags.READONLY, BJobState.unknown, null);
  public BJobState getJobState() { return (BJobState)get(jobState); }

  public static final Property startTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getStartTime() { return (BAbsTime)get(startTime); }

  public static final Property endTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getEndTime() { return (BAbsTime)get(endTime); }

  public static final Action cancel = newAction(0, null);
  public void cancel() { invoke(cancel, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJob.class);

  public void doCancel()
  {
    synchronized (this)
    {
      BJobState s = getJobState();
      if (s.isComplete() || s == BJobState.canceling) return;
      set(jobState, s == BJobState.running ? BJobState.canceling : BJobState.canceled, null);
    }
  }
}
