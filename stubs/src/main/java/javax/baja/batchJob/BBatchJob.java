// Stand-in for the Niagara framework's BBatchJob: a job of stages that the BatchJobService runs in order on its
// worker; a failed or canceled stage ends it.
package javax.baja.batchJob;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBatchJob
  extends BJob
{
  public static final Property alertOnStepFailure = newProperty(0, false, null);
  public boolean getAlertOnStepFailure() { return getBoolean(alertOnStepFailure); }
  public void setAlertOnStepFailure(boolean v) { setBoolean(alertOnStepFailure, v, null); }

  public static final Property alertOnJobSuccess = newProperty(0, false, null);
  public boolean getAlertOnJobSuccess() { return getBoolean(alertOnJobSuccess); }
  public void setAlertOnJobSuccess(boolean v) { setBoolean(alertOnJobSuccess, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJob.class);

  /** Make the op that carries one run of this job. */
  public BatchJobOp makeOp(Context cx) { return new BatchJobOp(cx); }

  /** Submit this job to the station's BatchJobService. */
  public void submit(Context cx) throws Exception
  {
    ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(this, cx);
  }

  /** Run the stages in order on the service's worker: a failed or canceled stage ends the job. */
  void run(BBatchJobService service, Context cx)
  {
    synchronized (this)
    {
      if (getJobState().isComplete()) return;   // canceled before it ran
      set(jobState, BJobState.running, null);
    }
    set(startTime, BAbsTime.now(), null);
    BatchJobOp op = makeOp(cx);
    BJobStage[] stages = getChildren(BJobStage.class);
    BJobState result = BJobState.success;
    try
    {
      for (BJobStage stage : stages)
      {
        if (getJobState() == BJobState.canceling) { result = BJobState.canceled; break; }
        BJobState s = stage.run(service, this, op);
        if (s != BJobState.success) { result = s; break; }
      }
      if (getJobState() == BJobState.canceling) result = BJobState.canceled;
    }
    catch (JobCancelException e)
    {
      result = BJobState.canceled;
    }
    catch (Throwable e)
    {
      Logger.getLogger("batchJob").log(Level.WARNING, "job " + getName() + " failed", e);
      result = BJobState.failed;
    }
    finally
    {
      for (BJobStage stage : stages)
      {
        try { stage.jobComplete(op); }
        catch (Throwable e) { Logger.getLogger("batchJob").log(Level.WARNING, "job complete hook failed", e); }
      }
      set(endTime, BAbsTime.now(), null);
      set(jobState, result, null);
    }
  }
}
