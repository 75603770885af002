// Stand-in for the Niagara framework's BFont: a font by description.
package javax.baja.gx;

import java.io.IOException;
import javax.baja.sys.*;

public final class BFont extends BSimple
{
  public static final BFont DEFAULT = new BFont("12pt Sans");
  public static BFont make(String s) { return new BFont(s); }
  private BFont(String s) { this.s = s; }
  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) throws IOException { return make(s); }
  public String toString() { return s; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFont.class);
  private final String s;
  /** A text's width: 7 units a character. */
  public double width(String s) { return s == null ? 0 : 7 * s.length(); }
  public double getAscent() { return 10; }
}
