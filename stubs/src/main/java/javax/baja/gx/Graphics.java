// Stand-in for the Niagara framework's Graphics: the surface a widget would paint on; it paints nothing.
package javax.baja.gx;

public class Graphics
{
  public void setFont(BFont f) {}
  public void setBrush(BBrush b) {}
  public void drawString(String s, double x, double y) {}
  public void drawImage(BImage i, double x, double y) {}
}
