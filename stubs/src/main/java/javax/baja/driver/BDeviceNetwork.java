// Stand-in for the Niagara framework's BDeviceNetwork: a driver network, found as a service, holding its devices
// and the ping monitor that pings them while the network runs.
package javax.baja.driver;

import javax.baja.driver.ping.BPingMonitor;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceNetwork
  extends BAbstractService
{
  public static final Property monitor = newProperty(0, new BPingMonitor(), null);
  public BPingMonitor getMonitor() { return (BPingMonitor)get(monitor); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);

  /** The devices of this network, in slot order. */
  public BDevice[] getDevices() { return getChildren(BDevice.class); }

  public void started() throws Exception
  {
    super.started();
    getMonitor().start();
  }

  public void stopped() throws Exception
  {
    getMonitor().stop();
    super.stopped();
  }

  public void changed(Property p, javax.baja.sys.Context cx)
  {
    super.changed(p, cx);
    if (!isRunning()) return;
    if (p == enabled) updateStatus();
    if (p == status) for (BDevice d : getDevices()) d.updateStatus();
  }
}
