// Stand-in for the Niagara framework's BFileChooser: the file open box: the stand-in user's answer (a BOrd a test set), else Cancel (null).
package javax.baja.ui.file;

import javax.baja.naming.BOrd;
import javax.baja.sys.*;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BFileChooser extends BDialog
{
  public static BOrd showOpen(BWidget owner) { return (BOrd)BDialog.answer(BOrd.class); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChooser.class);
}
