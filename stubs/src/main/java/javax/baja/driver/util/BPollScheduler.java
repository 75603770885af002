// Stand-in for the Niagara framework's BPollScheduler: polls each subscribed pollable through doPoll at the rate its
// poll frequency names (fastRate, normalRate, slowRate), on the scheduler's own timer thread.
package javax.baja.driver.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPollScheduler
  extends BComponent
{
  public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
  public BRelTime getFastRate() { return (BRelTime)get(fastRate); }
  public void setFastRate(BRelTime v) { set(fastRate, v, null); }

  public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public BRelTime getNormalRate() { return (BRelTime)get(normalRate); }
  public void setNormalRate(BRelTime v) { set(normalRate, v, null); }

  public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);
  public BRelTime getSlowRate() { return (BRelTime)get(slowRate); }
  public void setSlowRate(BRelTime v) { set(slowRate, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollScheduler.class);

  /** Poll one pollable. */
  public abstract void doPoll(BIPollable pollable) throws Exception;

  /** Poll the pollable now and then at its rate until it unsubscribes. */
  public synchronized void subscribe(BIPollable pollable)
  {
    if (due.containsKey(pollable)) return;
    due.put(pollable, 0L);
    if (thread == null)
    {
      thread = new Thread(this::loop, "PollScheduler:" + getName());
      thread.setDaemon(true);
      thread.start();
    }
    notifyAll();
  }

  public synchronized void unsubscribe(BIPollable pollable)
  {
    due.remove(pollable);
    notifyAll();
  }

  public void stopped() throws Exception
  {
    synchronized (this)
    {
      due.clear();
      notifyAll();
    }
  }

  /** The rate for a poll frequency. */
  private long rate(BPollFrequency f)
  {
    BRelTime t = f == BPollFrequency.fast ? getFastRate() : f == BPollFrequency.slow ? getSlowRate() : getNormalRate();
    return Math.max(10L, t.getMillis());
  }

  private void loop()
  {
    while (true)
    {
      BIPollable next = null;
      synchronized (this)
      {
        if (due.isEmpty()) { thread = null; return; }
        long now = System.currentTimeMillis();
        long soonest = Long.MAX_VALUE;
        for (Map.Entry<BIPollable, Long> e : due.entrySet())
        {
          if (e.getValue() <= now) { next = e.getKey(); break; }
          soonest = Math.min(soonest, e.getValue());
        }
        if (next == null)
        {
          try { wait(Math.max(1L, soonest - now)); }
          catch (InterruptedException ie) { thread = null; return; }
          continue;
        }
        due.put(next, now + rate(next.getPollFrequency()));
      }
      try { doPoll(next); }
      catch (Throwable e) { Logger.getLogger("driver").log(Level.FINE, "poll failed", e); }
    }
  }

  private final Map<BIPollable, Long> due = new LinkedHashMap<BIPollable, Long>();
  private Thread thread;
}
