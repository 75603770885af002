// Stand-in for the Niagara framework's BDeviceNetworkJob: a batch job on the devices of the network its ord names
// (all batch devices, or those named in devicesToProcess), made of named stages.
package javax.baja.batchJob.driver;

import java.util.ArrayList;
import java.util.List;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceNetworkJob
  extends BBatchJob
{
  public static final Property networkOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getNetworkOrd() { return (BOrd)get(networkOrd); }
  public void setNetworkOrd(BOrd v) { set(networkOrd, v, null); }

  /** Batch ids of the devices to process; empty = every batch device of the network. */
  public static final Property devicesToProcess = newProperty(0, BValueList.DEFAULT, null);
  public BValueList getDevicesToProcess() { return (BValueList)get(devicesToProcess); }
  public void setDevicesToProcess(BValueList v) { set(devicesToProcess, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetworkJob.class);

  public BDeviceNetworkJob() {}

  public BDeviceNetworkJob(BOrd networkOrd) { setNetworkOrd(networkOrd); }

  public BatchJobOp makeOp(Context cx) { return new DeviceNetworkJobOp(cx); }

  /** The stage with the given name, or null. */
  public BJobStage getStage(String name)
  {
    BValue v = get(name);
    return v instanceof BJobStage ? (BJobStage)v : null;
  }

  /** Add a stage after the others, under the name it was made with. */
  public void addStage(BJobStage stage)
  {
    String name = stage.getStageName();
    add(name == null ? "stage?" : name, stage);
  }

  /** The network the job's ord names. */
  public BDeviceNetwork getNetwork()
  {
    return (BDeviceNetwork)getNetworkOrd().get(this);
  }

  /** The devices this job processes (those named that exist, or every batch device). */
  BDevice[] resolveDevices(BDeviceNetwork network)
  {
    BNetworkBatchAgent agent = BNetworkBatchAgent.forNetwork(network);
    BValueList ids = getDevicesToProcess();
    if (ids.size() == 0)
      return agent != null ? agent.listBatchDevices(network) : network.getDevices();
    List<BDevice> list = new ArrayList<BDevice>();
    for (int i = 0; i < ids.size(); i++)
    {
      BDevice d = findDevice(network, agent, (BSimple)ids.getValue(i));
      if (d != null) list.add(d);
    }
    return list.toArray(new BDevice[list.size()]);
  }

  /** The device with the given batch id, or null. */
  static BDevice findDevice(BDeviceNetwork network, BNetworkBatchAgent agent, BSimple id)
  {
    if (agent != null) return agent.getBatchDevice(network, id);
    BValue v = network.get(String.valueOf(id));
    return v instanceof BDevice ? (BDevice)v : null;
  }
}
