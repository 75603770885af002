// Stand-in for the Niagara framework's BInsets: the four inset distances around a widget.
package javax.baja.gx;

import java.io.IOException;
import javax.baja.sys.*;

public final class BInsets extends BSimple
{
  public static final BInsets NULL = new BInsets(0, 0, 0, 0);
  public static final BInsets DEFAULT = NULL;
  public static BInsets make(Insets i) { return new BInsets(i.top, i.right, i.bottom, i.left); }
  public static BInsets make(double all) { return new BInsets(all, all, all, all); }
  public static BInsets make(double top, double right, double bottom, double left) { return new BInsets(top, right, bottom, left); }
  private BInsets(double t, double r, double b, double l) { this.t = t; this.r = r; this.b = b; this.l = l; }
  public double top() { return t; }
  public double right() { return r; }
  public double bottom() { return b; }
  public double left() { return l; }
  public String encodeToString() { return t + " " + r + " " + b + " " + l; }
  public BObject decodeFromString(String s) throws IOException
  {
    String[] p = s.trim().split("\\s+");
    return p.length == 1 ? make(Double.parseDouble(p[0])) : make(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInsets.class);
  private final double t, r, b, l;
}
