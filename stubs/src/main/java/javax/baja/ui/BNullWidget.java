// Stand-in for the Niagara framework's BNullWidget: an empty widget that fills a place.
package javax.baja.ui;

import javax.baja.sys.*;

public class BNullWidget extends BWidget
{
  public BNullWidget() {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullWidget.class);
}
