// Stand-in for the Niagara framework's BCommandDialog: a dialog whose buttons are dialog commands; the stand-in user picks one (a Consumer acting on the dialog, or a result), else Cancel.
package com.tridium.platform.ui.util;

import java.util.function.Consumer;
import javax.baja.gx.BImage;
import javax.baja.sys.*;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BCommandDialog extends BDialog
{
  public BCommandDialog(BWidget owner, String title, boolean modal, BWidget content, DialogCommand[] commands)
  {
    super(owner, title, modal, content);
    this.modal = modal;
    this.commands = commands;
    for (DialogCommand c : commands) c.setDialog(this);
  }

  public static BCommandDialog make(BWidget owner, String title, boolean modal, BWidget content, DialogCommand[] commands, BImage icon)
  {
    return new BCommandDialog(owner, title, modal, content, commands);
  }

  public static int open(BWidget owner, String title, BWidget content, DialogCommand[] commands)
  {
    BCommandDialog d = new BCommandDialog(owner, title, true, content, commands);
    d.open();
    return d.getResult();
  }

  public DialogCommand[] getCommands() { return commands; }
  public int getResult() { return result; }

  /** The user: a Consumer a test set acts on the dialog (and invokes a command), an Integer is the result; else Cancel.
   *  A modeless dialog (a busy notice) just shows: the user answers nothing to it. */
  public void open()
  {
    result = BDialog.CANCEL;
    if (!modal) return;
    Object a = BDialog.answer(Object.class);
    if (a instanceof Consumer) ((Consumer<BDialog>)a).accept(this);
    else if (a instanceof Integer) result = (Integer)a;
  }

  public void close(int result) { this.result = result; close(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandDialog.class);
  private final DialogCommand[] commands;
  private final boolean modal;
  private int result = BDialog.CANCEL;
}
