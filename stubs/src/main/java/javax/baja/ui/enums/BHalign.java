// Stand-in for the Niagara framework's BHalign: horizontal alignment of a widget.
package javax.baja.ui.enums;

import javax.baja.sys.*;

public final class BHalign extends BFrozenEnum
{
  public static final BHalign left = new BHalign(0), center = new BHalign(1), right = new BHalign(2), fill = new BHalign(3);
  private BHalign(int o) { super(o); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHalign.class);
}
