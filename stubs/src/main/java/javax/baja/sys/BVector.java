// Stand-in for the Niagara framework's BVector: an ordered list of values held as dynamic slots.
package javax.baja.sys;

public class BVector extends BComponent
{
  public BVector() {}

  public BValue[] getValues() { return getChildren(BValue.class); }

  public int size() { return getDynamicPropertiesArray().length; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);
}
