// Stand-in for the Niagara framework's BPane: a widget that holds other widgets; lays nothing out.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BPane extends BWidget
{
  /** Adds w (when not null and not yet placed) as a child. */
  protected final BWidget child(String name, BWidget w)
  {
    if (w != null && w.getParent() == null) add(name, w);
    return w;
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPane.class);
}
