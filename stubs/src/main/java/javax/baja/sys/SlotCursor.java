// Stand-in for the Niagara framework's SlotCursor: steps through the slots of a complex; get() is the current slot's value.
package javax.baja.sys;

import java.util.Iterator;
import java.util.List;

public class SlotCursor<T extends Slot> implements Cursor<BObject>, Iterable<T>
{
  SlotCursor(BComplex owner, List<T> slots) { this.owner = owner; this.slots = slots; }

  public boolean next() { return ++i < slots.size(); }

  /** Steps to the next property whose value is of the given class. */
  public boolean next(Class<?> cls)
  {
    while (next())
      if (slots.get(i) instanceof Property && cls.isInstance(owner.get((Property)slots.get(i)))) return true;
    return false;
  }

  public BObject get() { return slots.get(i) instanceof Property ? owner.get((Property)slots.get(i)) : null; }
  public T slot() { return slots.get(i); }
  public Property property() { return (Property)slots.get(i); }

  public Iterator<T> iterator() { return slots.subList(i + 1, slots.size()).iterator(); }

  private final BComplex owner;
  private final List<T> slots;
  private int i = -1;
}
