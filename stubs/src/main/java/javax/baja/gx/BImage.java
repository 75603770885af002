// Stand-in for the Niagara framework's BImage: names an image by its ord; nothing is drawn.
package javax.baja.gx;

import java.io.IOException;
import javax.baja.naming.BOrd;
import javax.baja.sys.*;

public final class BImage extends BSimple
{
  public static final BImage NULL = new BImage("null");
  public static final BImage DEFAULT = NULL;
  public static BImage make(String ord) { return new BImage(ord); }
  public static BImage make(BOrd ord) { return new BImage(String.valueOf(ord)); }
  public static BImage make(BIcon icon) { return new BImage(icon == null ? "null" : icon.toString()); }
  private BImage(String s) { this.s = s; }
  public boolean isNull() { return s.equals("null"); }
  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) throws IOException { return make(s); }
  public String toString() { return s; }
  public boolean equals(Object o) { return o instanceof BImage && ((BImage)o).s.equals(s); }
  public int hashCode() { return s.hashCode(); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImage.class);
  private final String s;
}
