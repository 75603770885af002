// Stand-in for the Niagara framework's BGridPane: holds widgets in columns.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;

public class BGridPane extends BPane
{
  public BGridPane() { this(1); }
  public BGridPane(int columnCount) { this.columnCount = columnCount; }
  /**
   * Alignments and gaps are ignored in this stub, whereas Niagara's BGridPane keeps them as
   * properties.
   */
  public void setHalign(BHalign h) {}
  public void setValign(BValign v) {}
  public void setColumnGap(double g) {}
  public void setRowGap(double g) {}
  public void setUniformColumnWidth(boolean b) {}
  public void setStretchColumn(int c) {}
  public void setColumnAlign(BHalign h) {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGridPane.class);
  private int columnCount;
}
