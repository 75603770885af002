// Stand-in for the Niagara framework's BOrientation: horizontal or vertical.
package javax.baja.ui.enums;

import javax.baja.sys.*;

public final class BOrientation extends BFrozenEnum
{
  public static final BOrientation horizontal = new BOrientation(0), vertical = new BOrientation(1);
  private BOrientation(int o) { super(o); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrientation.class);
}
