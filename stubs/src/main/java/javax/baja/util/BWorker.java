// Stand-in for the Niagara framework's BWorker: a component that owns a worker thread while it runs.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BWorker extends BComponent
{
  public abstract Worker getWorker();

  public IFuture postAsync(Runnable r)
  {
    if (!isRunning()) throw new NotRunningException();
    getWorker().getQueue().enqueue(r);
    return null;
  }

  protected String getWorkerThreadName() { return "Worker:" + getName(); }

  public void started() throws Exception { getWorker().start(getWorkerThreadName()); }

  public void stopped() throws Exception { getWorker().stop(); }

  public static final Type TYPE = Sys.loadType(BWorker.class);
}
