// Stand-in for the Niagara framework's BButtonStyle: how a button looks.
package javax.baja.ui.enums;

import javax.baja.sys.*;

public final class BButtonStyle extends BFrozenEnum
{
  public static final BButtonStyle normal = new BButtonStyle(0), toolBar = new BButtonStyle(1);
  private BButtonStyle(int o) { super(o); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButtonStyle.class);
}
