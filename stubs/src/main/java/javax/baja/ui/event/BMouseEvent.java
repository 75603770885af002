// Stand-in for the Niagara framework's BMouseEvent: a mouse press or click on a widget.
package javax.baja.ui.event;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BMouseEvent extends BWidgetEvent
{
  public BMouseEvent() {}
  public BMouseEvent(int id, BWidget widget, int clickCount, boolean popup) { super(id, widget); this.clickCount = clickCount; this.popup = popup; }
  public int getClickCount() { return clickCount; }
  public boolean isPopupTrigger() { return popup; }
  public double getX() { return 0; }
  public double getY() { return 0; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMouseEvent.class);
  private int clickCount;
  private boolean popup;
}
