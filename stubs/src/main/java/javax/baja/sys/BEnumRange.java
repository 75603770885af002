// Stand-in for the Niagara framework's BEnumRange: the values of an enum, by ordinal and by tag.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class BEnumRange extends BSimple
{
  public static final BEnumRange DEFAULT = new BEnumRange(new ArrayList<>());

  static BEnumRange of(Class<?> cls)
  {
    List<BFrozenEnum> list = new ArrayList<>();
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || f.getType() != cls) continue;
      try
      {
        f.setAccessible(true);
        BFrozenEnum e = (BFrozenEnum)f.get(null);
        if (e != null && !list.contains(e)) list.add(e);
      }
      catch (IllegalAccessException ignore) {}
    }
    return new BEnumRange(list);
  }

  private BEnumRange(List<BFrozenEnum> values) { this.values = values; }

  public BEnum get(int ordinal) { return get(ordinal, true); }

  /**
   * This stub ignores strict: an unknown ordinal always throws, where Niagara returns a dynamic
   * enum for it when strict is false.
   */
  public BEnum get(int ordinal, boolean strict)
  {
    for (BFrozenEnum e : values) if (e.getOrdinal() == ordinal) return e;
    throw new InvalidEnumException(String.valueOf(ordinal));
  }

  public BEnum get(String tag)
  {
    for (BFrozenEnum e : values) if (e.getTag().equals(tag)) return e;
    throw new InvalidEnumException(tag);
  }


  public String toString() { return values.toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  private final List<BFrozenEnum> values;
}
