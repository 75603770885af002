// Stand-in for the Niagara framework's BValueList: an immutable list of simple values (station names of a job, ...).
package javax.baja.batchJob;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BValueList
  extends BSimple
{
  public static final BValueList DEFAULT = new BValueList(new BValue[0]);

  public static BValueList make(BValue value) { return new BValueList(new BValue[] { value }); }

  public static BValueList make(BValue[] values) { return new BValueList(values.clone()); }

  /** A new list: the given list with the value appended (a null list counts as empty). */
  public static BValueList add(BValueList list, BValue value)
  {
    BValue[] base = list == null ? new BValue[0] : list.values;
    BValue[] v = Arrays.copyOf(base, base.length + 1);
    v[base.length] = value;
    return new BValueList(v);
  }

  private BValueList(BValue[] values) { this.values = values; }

  public int size() { return values.length; }

  public BValue getValue(int index) { return values[index]; }

  /** The values, in an array of their common class (a list of BStrings gives a BString[]). */
  public BValue[] toArray()
  {
    Class<?> cls = values.length == 0 ? BValue.class : values[0].getClass();
    for (BValue v : values) if (v.getClass() != cls) cls = BValue.class;
    BValue[] a = (BValue[])java.lang.reflect.Array.newInstance(cls, values.length);
    System.arraycopy(values, 0, a, 0, values.length);
    return a;
  }

  /** Each value as "module:Type=encoded", URL-escaped, separated by ",". */
  public String encodeToString() throws IOException
  {
    StringBuilder sb = new StringBuilder();
    for (BValue v : values)
    {
      if (sb.length() > 0) sb.append(',');
      sb.append(URLEncoder.encode(v.getType() + "=" + ((BSimple)v).encodeToString(), "UTF-8"));
    }
    return sb.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    if (s.isEmpty()) return DEFAULT;
    String[] parts = s.split(",");
    BValue[] v = new BValue[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      String p = URLDecoder.decode(parts[i], "UTF-8");
      int eq = p.indexOf('=');
      if (eq < 0) throw new IOException("bad value list item: " + p);
      v[i] = (BValue)((BSimple)Sys.getType(p.substring(0, eq)).getInstance()).decodeFromString(p.substring(eq + 1));
    }
    return new BValueList(v);
  }

  public boolean equals(Object o) { return o instanceof BValueList && Arrays.equals(values, ((BValueList)o).values); }
  public int hashCode() { return Arrays.hashCode(values); }
  public String toString() { return Arrays.toString(values); }

  private final BValue[] values;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValueList.class);
}
