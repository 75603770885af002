// Stand-in for the Niagara framework's Worker: a thread that runs the Runnables of its queue.
package javax.baja.util;

public class Worker implements Runnable
{
  public Worker(Queue queue) { this.queue = queue; }

  public Queue getQueue() { return queue; }

  public synchronized void start(String name)
  {
    if (thread != null) return;
    thread = new Thread(this, name);
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stop()
  {
    if (thread != null) thread.interrupt();
    thread = null;
  }

  public boolean isAlive() { Thread t = thread; return t != null && t.isAlive(); }

  public void run()
  {
    while (thread == Thread.currentThread())
    {
      try
      {
        Object o = queue.dequeue(1000);
        if (o instanceof Runnable) ((Runnable)o).run();
      }
      catch (InterruptedException e) { return; }
      catch (Throwable e) { e.printStackTrace(); }
    }
  }

  private final Queue queue;
  private volatile Thread thread;
}
