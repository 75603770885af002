// Stand-in for the Niagara framework's BColor: a colour by name.
package javax.baja.gx;

import java.io.IOException;
import javax.baja.sys.*;

public final class BColor extends BSimple
{
  public static final BColor black = new BColor("black"), red = new BColor("red"), blue = new BColor("blue"), green = new BColor("green");
  public static final BColor DEFAULT = black;
  public static BColor make(String s) { return new BColor(s); }
  private BColor(String s) { this.s = s; }
  public BBrush toBrush() { return BBrush.make(s); }
  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) throws IOException { return make(s); }
  public String toString() { return s; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BColor.class);
  private final String s;
}
