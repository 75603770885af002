// Stand-in for the Niagara framework's BUnit: a unit of measure, by name.
package javax.baja.units;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUnit extends BSimple
{
  public static final BUnit NULL = new BUnit("null");
  public static final BUnit DEFAULT = NULL;

  /**
   * Any name gives a unit here, while Niagara throws for a name its unit database lacks.
   */
  public static BUnit getUnit(String name) { return new BUnit(name); }

  private BUnit(String name) { this.name = name; }

  public String toString() { return name; }
  public String encodeToString() { return name; }
  public BObject decodeFromString(String s) { return getUnit(s); }
  public boolean equals(Object o) { return o instanceof BUnit && ((BUnit)o).name.equals(name); }
  public int hashCode() { return name.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnit.class);

  private final String name;
}
