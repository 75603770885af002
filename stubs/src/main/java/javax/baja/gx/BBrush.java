// Stand-in for the Niagara framework's BBrush: a paint; nothing is painted.
package javax.baja.gx;

import java.io.IOException;
import javax.baja.sys.*;

public class BBrush extends BSimple
{
  public static final BBrush DEFAULT = new BBrush("null");
  public static BBrush make(String s) { return new BBrush(s); }
  protected BBrush(String s) { this.s = s; }
  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) throws IOException { return make(s); }
  public String toString() { return s; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBrush.class);
  private final String s;
}
