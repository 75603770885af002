// Stand-in for the Niagara framework's BDeviceJobStep: a job step run once per device through doRun, each run with
// its own BDeviceStepDetails; steps may combine; hooks tell a step when a device's run and the whole job end.
package javax.baja.batchJob.driver;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceJobStep
  extends BJobStep
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceJobStep.class);

  /** Do the step's work on one device, recording into details. */
  protected abstract void doRun(BBatchJobService service, BDeviceStepDetails details, BDevice device,
                                DeviceNetworkJobOp op)
    throws Exception;

  /** Make the details of a run on the device and keep them as a hidden child of this step. */
  protected BDeviceStepDetails makeDetails(BDevice device)
  {
    BDeviceStepDetails details = new BDeviceStepDetails(device, this);
    add(SlotPath.escape(device.getName()), details, Flags.HIDDEN);
    return details;
  }

  /** Whether the given step, which follows this one, can run as part of this one. */
  public boolean canCombine(BDeviceJobStep step) { return false; }

  /** Take the given step into this one; only called when canCombine says so. */
  public void combine(BDeviceJobStep step)
  {
    throw new UnsupportedOperationException(getType() + " does not combine steps");
  }

  /** Called after this step ran on a device. */
  public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op) {}

  /** Called once the whole job has ended. */
  public void deviceNetworkJobComplete(DeviceNetworkJobOp op) {}

  /** Throws JobCancelException once the job was canceled. */
  public void checkCanceled(BDevice device) { checkCanceled(); }

  /**
   * Run on one device: a run that returns without completing succeeds, a JobCancelException cancels it,
   * any other throwable fails it. Returns the end state.
   */
  BJobState runOn(BBatchJobService service, BDevice device, DeviceNetworkJobOp op)
  {
    BDeviceStepDetails details = makeDetails(device);
    details.set(BJobStepDetails.startTime, BAbsTime.now(), null);
    details.set(BJobStepDetails.state, BJobState.running, null);
    try
    {
      checkCanceled(device);
      doRun(service, details, device, op);
      details.complete(BJobState.success);
    }
    catch (JobCancelException e)
    {
      details.log().failed("canceled", null);
      details.complete(BJobState.canceled);
    }
    catch (Throwable e)
    {
      details.log().failed(e.getMessage() == null ? e.toString() : e.getMessage(), e);
      details.complete(BJobState.failed);
    }
    try
    {
      deviceJobStepComplete(details, op);
    }
    catch (Throwable e)
    {
      Logger.getLogger("batchJob").log(Level.WARNING, "deviceJobStepComplete failed for " + getType(), e);
    }
    return details.getState();
  }
}
