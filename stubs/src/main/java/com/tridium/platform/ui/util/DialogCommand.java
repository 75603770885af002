// Stand-in for the Niagara framework's DialogCommand: a dialog's button: invoking it closes the dialog with its result.
package com.tridium.platform.ui.util;

import javax.baja.gx.BImage;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class DialogCommand extends javax.baja.ui.Command
{
  public DialogCommand(BWidget owner, int result, String label) { this(owner, result, label, null, null, null); }
  public DialogCommand(BWidget owner, int result, String label, BImage icon, Object accelerator, String description)
  {
    super(owner, label, icon, accelerator, description);
    this.result = result;
  }
  public DialogCommand(BWidget owner, int result, Lexicon lex, String keyBase) { this(owner, result, lex.getText(keyBase + ".label", keyBase)); }

  public static DialogCommand makeOk(BWidget owner) { return new DialogCommand(owner, BDialog.OK, "OK"); }
  public static DialogCommand makeCancel(BWidget owner) { return new DialogCommand(owner, BDialog.CANCEL, "Cancel"); }

  public int getResult() { return result; }
  public BCommandDialog getDialog() { return dialog; }
  void setDialog(BCommandDialog d) { dialog = d; }

  /** Closes the dialog with this command's result (a result of -1 keeps it open). */
  public CommandArtifact doInvoke() throws Exception
  {
    if (dialog != null && result >= 0) dialog.close(result);
    return null;
  }

  private final int result;
  private BCommandDialog dialog;
}
