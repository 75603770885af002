// Stand-in for the Niagara framework's BOptionDialog: a dialog with OK (and Cancel) around a content pane; the stand-in user acts on it (a Consumer) or it is cancelled.
package com.tridium.ui;

import java.util.function.Consumer;
import javax.baja.gx.BImage;
import javax.baja.sys.*;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BOptionDialog extends BDialog
{
  public BOptionDialog(BWidget owner, String title, BWidget content, int buttons, BImage icon, String details)
  {
    super(owner, title, true, content);
  }
  public BButton getOkButton() { return ok; }
  public int getResult() { return result; }
  public void setResult(int r) { result = r; }
  public void open()
  {
    result = CANCEL;
    Object a = BDialog.answer(Object.class);
    if (a instanceof Consumer) ((Consumer<BDialog>)a).accept(this);
    else if (a instanceof Integer) result = (Integer)a;
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptionDialog.class);
  private final BButton ok = new BButton("OK");
  private int result = CANCEL;
}
