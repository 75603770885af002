// Stand-in for the Niagara framework's BFrozenEnum: an enum whose values are the static fields of its class.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class BFrozenEnum extends BEnum
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  public int getOrdinal() { return ordinal; }

  public String getTag()
  {
    if (tag == null)
    {
      for (Field f : getClass().getDeclaredFields())
      {
        if (!Modifier.isStatic(f.getModifiers()) || f.getType() != getClass()) continue;
        try
        {
          f.setAccessible(true);
          if (f.get(null) == this) { tag = f.getName(); break; }
        }
        catch (IllegalAccessException ignore) {}
      }
    }
    return tag;
  }

  public BEnumRange getRange() { return BEnumRange.of(getClass()); }

  public BObject decodeFromString(String s) { return getRange().get(s); }

  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BFrozenEnum)o).ordinal == ordinal; }
  public int hashCode() { return ordinal; }

  private final int ordinal;
  private String tag;
}
