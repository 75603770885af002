// Stand-in for the Niagara framework's BScrollBarPolicy: when a scroll bar shows.
package javax.baja.ui.enums;

import javax.baja.sys.*;

public final class BScrollBarPolicy extends BFrozenEnum
{
  public static final BScrollBarPolicy asNeeded = new BScrollBarPolicy(0), always = new BScrollBarPolicy(1), never = new BScrollBarPolicy(2);
  private BScrollBarPolicy(int o) { super(o); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScrollBarPolicy.class);
}
