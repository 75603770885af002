// Stand-in for the Niagara framework's BEdgePane: holds a widget on each edge and one in the centre.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BEdgePane extends BPane
{
  public BEdgePane() {}
  public BEdgePane(BWidget top, BWidget bottom, BWidget left, BWidget right, BWidget center)
  {
    setTop(top); setBottom(bottom); setLeft(left); setRight(right); setCenter(center);
  }
  public void setTop(BWidget w) { top = child("top", w); }
  public void setBottom(BWidget w) { bottom = child("bottom", w); }
  public void setLeft(BWidget w) { child("left", w); }
  public void setRight(BWidget w) { child("right", w); }
  public void setCenter(BWidget w) { center = child("center", w); }
  public BWidget getTop() { return top; }
  public BWidget getBottom() { return bottom; }
  public BWidget getCenter() { return center; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgePane.class);
  private BWidget top, bottom, center;
}
