// Stand-in for the Niagara framework's DeviceNetworkJobOp: the op of a device network job; keeps named attributes
// per device for the steps to share during the run.
package javax.baja.batchJob.driver;

import java.util.IdentityHashMap;
import java.util.Map;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.driver.BDevice;
import javax.baja.sys.Context;

public class DeviceNetworkJobOp
  extends BatchJobOp
{
  public DeviceNetworkJobOp(Context cx) { super(cx); }

  public synchronized Object getDeviceAttribute(BDevice device, String name)
  {
    Map<String, Object> a = attributes.get(device);
    return a == null ? null : a.get(name);
  }

  public synchronized void setDeviceAttribute(BDevice device, String name, Object value)
  {
    attributes.computeIfAbsent(device, d -> new java.util.HashMap<String, Object>()).put(name, value);
  }

  public synchronized void removeDeviceAttribute(BDevice device, String name)
  {
    Map<String, Object> a = attributes.get(device);
    if (a != null) a.remove(name);
  }

  private final Map<BDevice, Map<String, Object>> attributes = new IdentityHashMap<BDevice, Map<String, Object>>();
}
