// Stand-in for the Niagara framework's BToolBar: a tool bar: its buttons.
package javax.baja.ui;

import javax.baja.sys.*;

public class BToolBar extends BWidget
{
  public BToolBar() {}
  public BButton add(String name, Command command) { BButton b = new BButton(command); add(name, b); return b; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolBar.class);
}
