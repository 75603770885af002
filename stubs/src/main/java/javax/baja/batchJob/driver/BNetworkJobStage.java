// Stand-in for the Niagara framework's BNetworkJobStage: a stage whose network steps each run once, in order.
package javax.baja.batchJob.driver;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNetworkJobStage
  extends BJobStage
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkJobStage.class);

  public BNetworkJobStage() {}

  public BNetworkJobStage(String name) { super(name); }

  public void addStep(BNetworkJobStep step) { getSteps().add("step?", step); }

  /** Each step once on the job's network and devices; the first step that does not succeed ends the stage. */
  protected BJobState run(BBatchJobService service, BBatchJob job, BatchJobOp op) throws Exception
  {
    BNetworkJobStep[] steps = getSteps().getChildren(BNetworkJobStep.class);
    if (steps.length == 0) return BJobState.success;
    BDeviceNetworkJob dnj = (BDeviceNetworkJob)job;
    BDeviceNetwork network = dnj.getNetwork();
    for (BNetworkJobStep step : steps)
    {
      BJobState s = step.runOn(service, network, dnj.resolveDevices(network), (DeviceNetworkJobOp)op);
      if (s != BJobState.success) return s;
    }
    return BJobState.success;
  }
}
