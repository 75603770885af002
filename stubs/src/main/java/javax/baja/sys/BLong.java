// Stand-in for the Niagara framework's BLong: a long value.
package javax.baja.sys;

public final class BLong extends BNumber
{
  public static final BLong DEFAULT = new BLong((long)0);

  public static BLong make(long v) { return v == 0 ? DEFAULT : new BLong(v); }

  private BLong(long v) { this.v = v; }

  public long getLong() { return v; }
  public double getNumber() { return v; }
  public String toString() { return String.valueOf(v); }
  public String encodeToString() { return toString(); }
  public BObject decodeFromString(String s) { return make(Long.parseLong(s)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLong.class);

  private final long v;
}
