/*
 * A worker for platform connection pings that queues runnables in a CoalesceQueue of capacity
 * 1000, which getWorker creates lazily along with its Worker. postAsync throws NotRunningException
 * until the component runs and the queue exists, and returns no future.
 */
package com.tridium.provisioningNiagara;

import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.CoalesceQueue;
import javax.baja.util.IFuture;
import javax.baja.util.Worker;

public class BPlatformWorker extends BWorker
{

  @Override
  public Type getType() {
    return TYPE;
  }

  @Override
  public IFuture postAsync(Runnable runnable) {
    if (!isRunning() || (queue == null))
      throw new NotRunningException();
    queue.enqueue(runnable);
    return null;
  }

  @Override
  public Worker getWorker() {
    if (worker == null)
    {
      queue = new CoalesceQueue(1000);
      worker = new Worker(queue);
    }
    return worker;
  }
  @Override
  protected String getWorkerThreadName()   {
    // Names the thread after the grandparent, which is the station when this worker sits in a
    // BPlatformConnection.
    return "PlatformWorker:" + getParent().getParent().getName();
  }

  CoalesceQueue queue;
  Worker worker;

  public static final Type TYPE = Sys.loadType(BPlatformWorker.class);

}
