// Stand-in for the Niagara framework's BPingMonitor: pings its network's pingable devices every pingFrequency while
// the network runs.
package javax.baja.driver.ping;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPingMonitor
  extends BStruct
{
  public static final Property pingEnabled = newProperty(0, true, null);
  public boolean getPingEnabled() { return getBoolean(pingEnabled); }
  public void setPingEnabled(boolean v) { setBoolean(pingEnabled, v, null); }

  public static final Property pingFrequency = newProperty(0, BRelTime.makeMinutes(5), null);
  public BRelTime getPingFrequency() { return (BRelTime)get(pingFrequency); }
  public void setPingFrequency(BRelTime v) { set(pingFrequency, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingMonitor.class);

  /** Start pinging the pingable children of the owning component. */
  public synchronized void start()
  {
    stop();
    timer = new Timer("PingMonitor", true);
    schedule();
  }

  public synchronized void stop()
  {
    if (timer != null) timer.cancel();
    timer = null;
  }

  private synchronized void schedule()
  {
    if (timer == null) return;
    long ms = Math.max(1000L, getPingFrequency().getMillis());
    timer.schedule(new TimerTask() { public void run() { pingAll(); schedule(); } }, ms);
  }

  private void pingAll()
  {
    BComplex owner = getParent();
    if (!getPingEnabled() || !(owner instanceof BComponent)) return;
    for (BComponent c : ((BComponent)owner).getChildComponents())
    {
      if (!(c instanceof BIPingable) || !c.isRunning()) continue;
      try { ((BIPingable)c).doPing(); }
      catch (Exception e) { Logger.getLogger("driver").log(Level.FINE, "ping of " + c.getName() + " failed", e); }
    }
  }

  private Timer timer;
}
