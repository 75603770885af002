// Stand-in for the Niagara framework's BNumber: base of the numeric values.
package javax.baja.sys;

public abstract class BNumber extends BSimple implements javax.baja.data.BIDataValue
{
  public abstract double getNumber();
  public int getInt() { return (int)getNumber(); }

  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((BNumber)o).getNumber() == getNumber(); }
  public int hashCode() { return Double.hashCode(getNumber()); }

  public static final Type TYPE = Sys.loadType(BNumber.class);
}
