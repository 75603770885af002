// Stand-in for the Niagara framework's BNetworkBatchAgent: the agent on a device network type that names its batch
// devices by id and finds them again; found through the registry's agent list.
package javax.baja.batchJob.driver;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNetworkBatchAgent
  extends BObject
{
  public static final Type TYPE = Sys.loadType(BNetworkBatchAgent.class);

  public abstract BSimple getBatchDeviceId(BDevice device);

  public abstract BDevice getBatchDevice(BDeviceNetwork network, BSimple deviceId);

  public abstract BDeviceNetwork getDeviceNetwork(BDevice device);

  public abstract BDevice[] listBatchDevices(BDeviceNetwork network);

  public abstract boolean isBatchDevice(BDevice device);

  /** The batch agent registered on the network's type, or null. */
  public static BNetworkBatchAgent forNetwork(BDeviceNetwork network)
  {
    if (network == null) return null;
    TypeInfo netType = network.getType().getTypeInfo();
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo()))
      for (TypeInfo on : t.getAgentOn())
        if (netType.is(on)) return (BNetworkBatchAgent)t.getInstance();
    return null;
  }

  /** The batch id of a device: its agent's id, else its name. */
  static BSimple deviceId(BDevice device)
  {
    BNetworkBatchAgent agent = forNetwork(device.getNetwork());
    return agent != null ? agent.getBatchDeviceId(device) : BString.make(device.getName());
  }
}
