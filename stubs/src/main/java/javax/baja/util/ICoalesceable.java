// Stand-in for the Niagara framework's ICoalesceable: work items with the same key run once.
package javax.baja.util;

public interface ICoalesceable
{
  Object getCoalesceKey();
}
