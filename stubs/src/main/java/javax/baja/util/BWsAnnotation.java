// Stand-in for the Niagara framework's BWsAnnotation: a component's position on the wire sheet, "x,y,width".
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BWsAnnotation extends BSimple
{
  public static final BWsAnnotation DEFAULT = new BWsAnnotation(0, 0, 8);

  public static BWsAnnotation make(int x, int y, int width) { return new BWsAnnotation(x, y, width); }

  private BWsAnnotation(int x, int y, int width) { this.x = x; this.y = y; this.width = width; }

  public int getX() { return x; }
  public int getY() { return y; }
  public int getWidth() { return width; }

  public String encodeToString() { return x + "," + y + "," + width; }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    String[] p = s.split(",");
    try { return make(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), p.length > 2 ? Integer.parseInt(p[2].trim()) : 8); }
    catch (RuntimeException e) { throw new java.io.IOException("bad position " + s); }
  }

  public String toString() { return encodeToString(); }
  public boolean equals(Object o) { return o instanceof BWsAnnotation && o.toString().equals(toString()); }
  public int hashCode() { return toString().hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWsAnnotation.class);

  private final int x, y, width;
}
