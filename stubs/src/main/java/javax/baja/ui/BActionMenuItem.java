// Stand-in for the Niagara framework's BActionMenuItem: a menu item bound to a command.
package javax.baja.ui;

import javax.baja.sys.*;

public class BActionMenuItem extends BAbstractButton
{
  public BActionMenuItem(Command command) { super(command); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BActionMenuItem.class);
}
