// Stand-in for the Niagara framework's BWidgetEvent: an event a widget fires, with the widget it came from.
package javax.baja.ui.event;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BWidgetEvent extends BValue
{
  public BWidgetEvent() {}
  public BWidgetEvent(int id, BWidget widget) { this.id = id; this.widget = widget; }
  public int getId() { return id; }
  public BWidget getWidget() { return widget; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetEvent.class);
  private int id;
  private BWidget widget;
}
