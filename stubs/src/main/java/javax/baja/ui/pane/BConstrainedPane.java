// Stand-in for the Niagara framework's BConstrainedPane: holds one widget at a fixed or bounded size.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BConstrainedPane extends BPane
{
  public BConstrainedPane() {}
  public BConstrainedPane(BWidget content) { child("content", content); }
  public void setFixedSize(double w, double h) {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConstrainedPane.class);
  public void setMinSize(double w, double h) {}
  public void setMaxSize(double w, double h) {}
}
