// Stand-in for the Niagara framework's BComponentChooser: picks a component under a root: the stand-in user's answer (a BOrd a test set) if the filters accept it, else Cancel (null).
package com.tridium.workbench.ord;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.*;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BComponentChooser extends BDialog
{
  public static BOrd prompt(BWidget owner, String title, BComponent root, SlotPath start, RefFilter browse, RefFilter select)
  {
    BOrd ord = (BOrd)BDialog.answer(BOrd.class);
    if (ord == null) return null;
    BComponent c = (BComponent)ord.get(root);
    BComplex parent = c.getParent();
    return parent != null && select.accept(parent, c.getPropertyInParent()) ? ord : null;
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentChooser.class);
}
