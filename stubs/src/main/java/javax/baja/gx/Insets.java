// Stand-in for the Niagara framework's Insets: the four inset distances.
package javax.baja.gx;

public class Insets
{
  public Insets(double top, double right, double bottom, double left) { this.top = top; this.right = right; this.bottom = bottom; this.left = left; }
  public final double top, right, bottom, left;
}
