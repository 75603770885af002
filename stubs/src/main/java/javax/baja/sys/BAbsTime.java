// Stand-in for the Niagara framework's BAbsTime: an absolute time in milliseconds.
package javax.baja.sys;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class BAbsTime extends BSimple implements javax.baja.data.BIDataValue, Comparable<BAbsTime>
{
  public static final BAbsTime NULL = new BAbsTime(0);
  public static final BAbsTime DEFAULT = NULL;

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }
  public static BAbsTime make(long millis) { return millis == 0 ? NULL : new BAbsTime(millis); }
  public static BAbsTime make() { return now(); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }
  public boolean isNull() { return millis == 0; }
  public BAbsTime add(BRelTime r) { return make(millis + r.getMillis()); }
  public int compareTo(BAbsTime o) { return Long.compare(millis, o.millis); }

  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime)o).millis == millis; }
  public int hashCode() { return Long.hashCode(millis); }

  /**
   * Formats in the JVM's default time zone; Niagara's BAbsTime carries its own time zone.
   */
  public String encodeToString() { return isNull() ? "null" : new SimpleDateFormat(ISO).format(new Date(millis)); }
  public BObject decodeFromString(String s) throws java.io.IOException
  {
    if (s.equals("null")) return NULL;
    try { return make(new SimpleDateFormat(ISO).parse(s).getTime()); }
    catch (java.text.ParseException e) { throw new java.io.IOException(e.getMessage()); }
  }
  public String toString() { return isNull() ? "null" : new Date(millis).toString(); }
  /**
   * The context is ignored in this stub.
   */
  public String toString(Context cx) { return toString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
  private final long millis;
}
