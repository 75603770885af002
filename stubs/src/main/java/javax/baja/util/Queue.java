// Stand-in for the Niagara framework's Queue: a blocking first-in first-out queue of work.
package javax.baja.util;

import java.util.LinkedList;

public class Queue
{
  public Queue() { this(Integer.MAX_VALUE); }
  public Queue(int max) { this.max = max; }

  public synchronized void enqueue(Object o)
  {
    if (items.size() >= max) throw new IllegalStateException("queue full");
    items.add(o);
    notifyAll();
  }

  /** The next item, waiting up to timeout ms; null when none came. */
  public synchronized Object dequeue(long timeout) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    while (items.isEmpty())
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return null;
      wait(left);
    }
    return items.removeFirst();
  }

  public synchronized int size() { return items.size(); }

  protected final LinkedList<Object> items = new LinkedList<>();
  private final int max;
}
