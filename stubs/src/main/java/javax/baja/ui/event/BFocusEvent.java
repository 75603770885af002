// Stand-in for the Niagara framework's BFocusEvent: a widget gained or lost the focus.
package javax.baja.ui.event;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BFocusEvent extends BWidgetEvent
{
  public static final int FOCUS_GAINED = 1, FOCUS_LOST = 2;
  public BFocusEvent() {}
  public BFocusEvent(int id, BWidget widget) { super(id, widget); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFocusEvent.class);
}
