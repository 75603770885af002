// Stand-in for the Niagara framework's BDevice: a device of a driver network with status (disabled by itself or its
// network, down from its ping health), fault cause, ping health and device extensions.
package javax.baja.driver;

import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDevice
  extends BComponent
  implements BIPingable
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property health = newProperty(Flags.READONLY, new BPingHealth(), null);
  public BPingHealth getHealth() { return (BPingHealth)get(health); }

  public static final Action ping = newAction(Flags.ASYNC, null);
  public void ping() { invoke(ping, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevice.class);

  /** The network this device is in, or null. */
  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    return null;
  }

  /** The device extensions (children) of this device. */
  public BDeviceExt[] getDeviceExts() { return getChildren(BDeviceExt.class); }

  public boolean isDown() { return getStatus().isDown(); }
  public boolean isDisabled() { return getStatus().isDisabled(); }
  public boolean isFault() { return getStatus().isFault(); }

  /** True when the device cannot work where it is: not under a device network. */
  public boolean isFatalFault() { return getNetwork() == null; }

  public BPingMonitor getMonitor()
  {
    BDeviceNetwork net = getNetwork();
    return net == null ? null : net.getMonitor();
  }

  public void pingOk()
  {
    getHealth().pingOk();
    updateStatus();
  }

  public void pingFail(String cause)
  {
    getHealth().pingFail(cause);
    updateStatus();
  }

  /** Status from enabled, the network's status, the ping health and the fault cause. */
  public void updateStatus()
  {
    BDeviceNetwork net = getNetwork();
    int bits = getStatus().getBits() & ~(BStatus.DISABLED | BStatus.DOWN | BStatus.FAULT);
    if (!getEnabled() || (net != null && net.getStatus().isDisabled())) bits |= BStatus.DISABLED;
    if (getHealth().inFailure()) bits |= BStatus.DOWN;
    if (isFatalFault() || getFaultCause().length() > 0) bits |= BStatus.FAULT;
    setStatus(BStatus.make(bits));
  }

  public void started() throws Exception
  {
    if (isFatalFault()) setFaultCause("Not under a device network");
    updateStatus();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && (p == enabled || p == health)) updateStatus();
  }
}
