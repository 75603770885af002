// Stand-in for the Niagara framework's BNetworkJobStep: a job step run once for the whole network and the devices
// the job processes, with one BNetworkStepDetails per run.
package javax.baja.batchJob.driver;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNetworkJobStep
  extends BJobStep
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkJobStep.class);

  protected abstract void doRun(BBatchJobService service, BNetworkStepDetails details, BDeviceNetwork network,
                                BDevice[] children, DeviceNetworkJobOp op)
    throws Exception;

  /** Run once, as BDeviceJobStep runs per device; returns the end state. */
  BJobState runOn(BBatchJobService service, BDeviceNetwork network, BDevice[] devices, DeviceNetworkJobOp op)
  {
    BNetworkStepDetails details = new BNetworkStepDetails();
    add("details?", details, Flags.HIDDEN);
    details.set(BJobStepDetails.startTime, BAbsTime.now(), null);
    details.set(BJobStepDetails.state, BJobState.running, null);
    try
    {
      checkCanceled();
      doRun(service, details, network, devices, op);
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
    return details.getState();
  }
}
