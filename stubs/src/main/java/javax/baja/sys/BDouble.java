// Stand-in for the Niagara framework's BDouble: a double value.
package javax.baja.sys;

public final class BDouble extends BNumber
{
  public static final BDouble DEFAULT = new BDouble((double)0);

  public static BDouble make(double v) { return v == 0 ? DEFAULT : new BDouble(v); }

  private BDouble(double v) { this.v = v; }

  public double getNumber() { return v; }
  public String toString() { return String.valueOf(v); }
  public String encodeToString() { return toString(); }
  public BObject decodeFromString(String s) { return make(Double.parseDouble(s)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDouble.class);

  private final double v;
}
