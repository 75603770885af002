// Stand-in for the Niagara framework's BForEachDeviceStage: a stage that runs its (combined) device steps on each
// device of the job in turn and keeps each device's state; a device's first failed step ends its run.
package javax.baja.batchJob.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BForEachDeviceStage
  extends BJobStage
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForEachDeviceStage.class);

  public BForEachDeviceStage() {}

  public BForEachDeviceStage(String name) { super(name); }

  public void addStep(BDeviceJobStep step) { getSteps().add("step?", step); }

  /** The devices of the current run (empty before it). */
  public BDevice[] getDevices() { return devices.clone(); }

  /** The state of the device with the given batch id, or null when the job has not reached it. */
  public BJobState getDeviceState(BSimple deviceId) { return states.get(String.valueOf(deviceId)); }

  public void setDeviceState(BSimple deviceId, BJobState state) { states.put(String.valueOf(deviceId), state); }

  /** The steps to run on each device: each step that a preceding step can combine is folded into it. */
  protected BDeviceJobStep[] getCombinedSteps(DeviceNetworkJobOp op)
  {
    List<BDeviceJobStep> list = new ArrayList<BDeviceJobStep>();
    for (BDeviceJobStep step : getSteps().getChildren(BDeviceJobStep.class))
    {
      BDeviceJobStep last = list.isEmpty() ? null : list.get(list.size() - 1);
      if (last != null && last.canCombine(step)) last.combine(step);
      else list.add(step);
    }
    return list.toArray(new BDeviceJobStep[list.size()]);
  }

  protected BJobState run(BBatchJobService service, BBatchJob job, BatchJobOp op) throws Exception
  {
    BDeviceNetworkJob dnj = (BDeviceNetworkJob)job;
    DeviceNetworkJobOp dop = (DeviceNetworkJobOp)op;
    BDeviceNetwork network = dnj.getNetwork();
    devices = dnj.resolveDevices(network);

    // named devices that do not exist fail
    BJobState result = BJobState.success;
    BValueList named = dnj.getDevicesToProcess();
    List<String> found = new ArrayList<String>();
    for (BDevice d : devices) found.add(String.valueOf(BNetworkBatchAgent.deviceId(d)));
    for (int i = 0; i < named.size(); i++)
      if (!found.contains(String.valueOf(named.getValue(i))))
      {
        setDeviceState((BSimple)named.getValue(i), BJobState.failed);
        result = BJobState.failed;
      }

    combined = getCombinedSteps(dop);
    for (BDevice device : devices)
    {
      BSimple id = BNetworkBatchAgent.deviceId(device);
      BJobState ds = BJobState.success;
      if (job.getJobState() == BJobState.canceling) ds = BJobState.canceled;
      else
      {
        setDeviceState(id, BJobState.running);
        for (BDeviceJobStep step : combined)
        {
          BJobState s = step.runOn(service, device, dop);
          if (s != BJobState.success) { ds = s; break; }
        }
      }
      setDeviceState(id, ds);
      if (ds == BJobState.canceled) result = BJobState.canceled;
      else if (ds == BJobState.failed && result != BJobState.canceled) result = BJobState.failed;
    }
    return result;
  }

  /** Tell each (combined) step that the job has ended; if the stage never ran, each of its steps. */
  protected void jobComplete(BatchJobOp op)
  {
    BDeviceJobStep[] steps = combined.length > 0 ? combined : getSteps().getChildren(BDeviceJobStep.class);
    for (BDeviceJobStep step : steps)
    {
      try { step.deviceNetworkJobComplete((DeviceNetworkJobOp)op); }
      catch (Throwable e) { Logger.getLogger("batchJob").log(Level.WARNING, "deviceNetworkJobComplete failed", e); }
    }
  }

  private volatile BDevice[] devices = new BDevice[0];
  private volatile BDeviceJobStep[] combined = new BDeviceJobStep[0];
  private final Map<String, BJobState> states = new ConcurrentHashMap<String, BJobState>();
}
