// Stand-in for the Niagara framework's BMenu: a menu: its items.
package javax.baja.ui;

import javax.baja.sys.*;

public class BMenu extends BWidget
{
  public BMenu() {}
  public BMenu(String text) { this.text = text; }
  public BActionMenuItem add(String name, Command command) { BActionMenuItem i = new BActionMenuItem(command); add(name, i); return i; }
  /**
   * Only records this menu; Niagara pops it up.
   */
  public void open(BWidget owner, double x, double y) { opened = this; }
  /** The menu opened last (the stand-in user picks its items). */
  public static BMenu opened() { return opened; }
  private static volatile BMenu opened;
  public String getText() { return text; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenu.class);
  private String text = "";
  public Property add(String name, BValue item, Context cx) { return add(name, item, 0, cx); }
}
