// Stand-in for the Niagara framework's BRelTime: a duration in milliseconds.
package javax.baja.sys;

public final class BRelTime extends BSimple implements Comparable<BRelTime>
{
  public static final BRelTime DEFAULT = new BRelTime(0);

  public static BRelTime make(long ms) { return ms == 0 ? DEFAULT : new BRelTime(ms); }
  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60000L); }
  public static BRelTime makeDays(int d) { return make(d * 86400000L); }

  private BRelTime(long ms) { this.ms = ms; }

  public long getMillis() { return ms; }
  public int compareTo(BRelTime o) { return Long.compare(ms, o.ms); }

  public boolean equals(Object o) { return o instanceof BRelTime && ((BRelTime)o).ms == ms; }
  public int hashCode() { return Long.hashCode(ms); }
  public String toString() { return ms + "ms"; }
  public String encodeToString() { return String.valueOf(ms); }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long ms;
}
