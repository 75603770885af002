// Stand-in for the Niagara framework's BWindowEvent: a window opened or closed.
package javax.baja.ui.event;

import javax.baja.sys.*;

public class BWindowEvent extends BWidgetEvent
{
  public BWindowEvent() {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindowEvent.class);
}
