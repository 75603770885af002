// Stand-in for the Niagara framework's BBorder: a border around a widget.
package javax.baja.ui;

import java.io.IOException;
import javax.baja.sys.*;

public final class BBorder extends BSimple
{
  public static final BBorder none = new BBorder("none"), inset = new BBorder("inset"), outset = new BBorder("outset");
  public static final BBorder DEFAULT = none;
  public static BBorder make(String s) { return new BBorder(s); }
  private BBorder(String s) { this.s = s; }
  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) throws IOException { return make(s); }
  public String toString() { return s; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorder.class);
  private final String s;
}
