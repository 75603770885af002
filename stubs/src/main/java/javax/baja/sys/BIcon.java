// Stand-in for the Niagara framework's BIcon: names an image; nothing is painted.
package javax.baja.sys;

import javax.baja.naming.BOrd;

public final class BIcon extends BSimple
{
  public static final BIcon DEFAULT = new BIcon(BOrd.NULL);

  public static BIcon std(String name) { return make("module://icons/x16/" + name); }
  public static BIcon make(String ord) { return new BIcon(BOrd.make(ord)); }
  public static BIcon make(BOrd ord) { return new BIcon(ord); }

  private BIcon(BOrd ord) { this.ord = ord; }

  public String toString() { return String.valueOf(ord); }
  public String encodeToString() { return toString(); }
  public BObject decodeFromString(String s) { return make(s); }

  public boolean equals(Object o) { return o instanceof BIcon && ((BIcon)o).toString().equals(toString()); }
  public int hashCode() { return toString().hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final BOrd ord;
}
