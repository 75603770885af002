// Stand-in for the Niagara framework's BValign: vertical alignment of a widget.
package javax.baja.ui.enums;

import javax.baja.sys.*;

public final class BValign extends BFrozenEnum
{
  public static final BValign top = new BValign(0), center = new BValign(1), bottom = new BValign(2), fill = new BValign(3);
  private BValign(int o) { super(o); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BValign.class);
}
