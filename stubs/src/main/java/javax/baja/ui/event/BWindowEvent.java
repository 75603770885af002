// Stand-in for the Niagara framework's BWindowEvent: a window opened or closed.
package javax.baja.ui.event;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BWindowEvent extends BWidgetEvent
{
  public static final int WINDOW_OPENED = 1, WINDOW_CLOSING = 2, WINDOW_CLOSED = 3;
  public BWindowEvent() {}
  public BWindowEvent(int id, BWidget widget) { super(id, widget); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindowEvent.class);
}
