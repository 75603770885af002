// Stand-in for the Niagara framework's BFloat: a float value.
package javax.baja.sys;

public final class BFloat extends BNumber
{
  public static final BFloat DEFAULT = new BFloat((float)0);

  public static BFloat make(float v) { return v == 0 ? DEFAULT : new BFloat(v); }

  private BFloat(float v) { this.v = v; }

  public double getNumber() { return v; }
  public String toString() { return String.valueOf(v); }
  public String encodeToString() { return toString(); }
  public BObject decodeFromString(String s) { return make(Float.parseFloat(s)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFloat.class);

  private final float v;
}
