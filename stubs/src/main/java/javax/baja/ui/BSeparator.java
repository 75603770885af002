// Stand-in for the Niagara framework's BSeparator: a line between widgets.
package javax.baja.ui;

import javax.baja.sys.*;

public class BSeparator extends BWidget
{
  public BSeparator() {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSeparator.class);
}
