// Stand-in for the Niagara framework's BValue: an object that can be held in a slot and copied.
package javax.baja.sys;

public abstract class BValue extends BObject
{
  public BValue newCopy() { return newCopy(false); }

  public BValue newCopy(boolean exact) { return this; }

  /** Equal in value: a simple's equals, a complex's type and property values. */
  public boolean equivalent(Object o) { return equals(o); }

  public static final Type TYPE = Sys.loadType(BValue.class);
}
