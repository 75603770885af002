// Stand-in for the Niagara framework's BFlowPane: holds widgets in a row.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.enums.BHalign;

public class BFlowPane extends BPane
{
  public BFlowPane() {}
  /**
   * Alignment is ignored in this stub; Niagara's flow pane aligns its widgets by it.
   */
  public BFlowPane(BHalign h) {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFlowPane.class);
}
