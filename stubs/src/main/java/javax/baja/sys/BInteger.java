// Stand-in for the Niagara framework's BInteger: a int value.
package javax.baja.sys;

public final class BInteger extends BNumber
{
  public static final BInteger DEFAULT = new BInteger((int)0);

  public static BInteger make(int v) { return v == 0 ? DEFAULT : new BInteger(v); }

  private BInteger(int v) { this.v = v; }

  public int getInt() { return v; }
  public double getNumber() { return v; }
  public String toString() { return String.valueOf(v); }
  public String encodeToString() { return toString(); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int v;
}
