// Stand-in for the Niagara framework's RectGeom: a rectangle.
package javax.baja.gx;

public class RectGeom implements IRectGeom
{
  public RectGeom(double x, double y, double w, double h) { this.x = x; this.y = y; this.width = w; this.height = h; }
  public double x() { return x; }
  public double y() { return y; }
  public double width() { return width; }
  public double height() { return height; }
  public double x, y, width, height;
}
