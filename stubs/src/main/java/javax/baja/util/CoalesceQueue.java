// Stand-in for the Niagara framework's CoalesceQueue: a queue that drops an item whose coalesce key is already queued.
package javax.baja.util;

public class CoalesceQueue extends Queue
{
  public CoalesceQueue(int max) { super(max); }

  public synchronized void enqueue(Object o)
  {
    if (o instanceof ICoalesceable)
    {
      Object key = ((ICoalesceable)o).getCoalesceKey();
      for (Object q : items)
        if (q instanceof ICoalesceable && ((ICoalesceable)q).getCoalesceKey().equals(key)) return;
    }
    super.enqueue(o);
  }
}
