// Stand-in for the Niagara framework's BEnum: a value with an ordinal and a tag.
package javax.baja.sys;

public abstract class BEnum extends BSimple
{
  public abstract int getOrdinal();
  public abstract String getTag();
  public abstract BEnumRange getRange();

  public String toString() { return getTag(); }
  public String encodeToString() { return getTag(); }

  public static final Type TYPE = Sys.loadType(BEnum.class);
}
