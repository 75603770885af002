// Stand-in for the Niagara framework's BSplitPane: holds two widgets side by side or one above the other.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BOrientation;

public class BSplitPane extends BPane
{
  public BSplitPane() {}
  public BSplitPane(BWidget a, BWidget b) { child("a", a); child("b", b); }
  /**
   * Orientation is ignored in this stub; Niagara's split pane lays its two widgets out by it.
   */
  public void setOrientation(BOrientation o) {}
  public void setDividerPosition(double p) {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSplitPane.class);
}
