// Stand-in for the Niagara framework's MgrColumn: a column of a manager view's table.
package javax.baja.workbench.mgr;

import javax.baja.sys.*;

public abstract class MgrColumn
{
  protected MgrColumn(String displayName, int flags) { this.displayName = displayName; this.flags = flags; }
  public String getDisplayName() { return displayName; }
  public int getFlags() { return flags; }
  /** The column's value in a row's component. */
  public abstract Object get(BComponent row);

  /** A property of the row's mix-in of a type, by a property path inside it. */
  public static class MixinProp extends MgrColumn
  {
    public MixinProp(Type mixinType, String displayName, Property[] path, int flags)
    {
      super(displayName, flags);
      this.mixinType = mixinType;
      this.path = path;
    }
    public Object get(BComponent row)
    {
      BValue v = row.getMixIn(mixinType);
      for (Property p : path) { if (v == null) return null; v = ((BComplex)v).get(p); }
      return v;
    }
    private final Type mixinType;
    private final Property[] path;
  }
  private final String displayName;
  private final int flags;
}
