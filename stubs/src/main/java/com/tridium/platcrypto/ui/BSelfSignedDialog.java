// Stand-in for the Niagara framework's BSelfSignedDialog: the dialog that asks for a self-signed certificate's fields; OK checks them and closes.
package com.tridium.platcrypto.ui;

import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import javax.baja.security.BPassword;
import javax.baja.sys.*;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

public class BSelfSignedDialog extends BDialog
{
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  public BSelfSignedDialog(BWidget owner, Object cryptoManager)
  {
    super(owner, "", true);
    BGridPane fields = new BGridPane(1), buttons = new BGridPane(2);
    for (BWidget w : new BWidget[] { alias, commonName, organizationalUnit, organization, locality, stateProvince, countryCode,
      notBefore, notAfter, keySizeField, keyPurpose, alternativeServerName, emailAddress }) fields.add(null, w);
    BButton ok = new BButton(UiLexicon.bajaui().getText("dialog.ok")), cancel = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    buttons.add(null, ok);
    buttons.add(null, cancel);
    linkTo(ok, BButton.actionPerformed, okButtonPressed);
    linkTo(cancel, BButton.actionPerformed, cancelButtonPressed);
    setContent(new BEdgePane(buildHeader(), buttons, null, null, fields));
  }

  protected BWidget buildHeader() { return null; }
  public void setResizable(boolean r) {}

  /** Checks the fields (refusing with a message) and reads the key size the user chose; the subclass makes its result. */
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    String error = alias.getText().trim().isEmpty() ? "An alias is required" : commonName.getText().trim().isEmpty() ? "A common name is required"
      : !keySizeField.getText().matches("1024|2048|3072|4096") ? "Key size must be 1024, 2048, 3072 or 4096"
      : ((BAbsTime)notAfter.saveValue()).getMillis() <= ((BAbsTime)notBefore.saveValue()).getMillis() ? "Not After must be later than Not Before" : null;
    if (error != null) { BDialog.error(this, error); return; }
    keySize = Integer.parseInt(keySizeField.getText());
    close();
  }
  public void doCancelButtonPressed(BWidgetEvent event) { close(); }

  /** The purpose the user picked: its KeyPurpose index (1 = server). */
  public static class KeyPurposeChoice extends BWidget { int value = 1; public int getValue() { return value; } public void setValue(int v) { value = v; } }

  protected final BTextField alias = new BTextField(), commonName = new BTextField(), organizationalUnit = new BTextField(),
    organization = new BTextField(), locality = new BTextField(), stateProvince = new BTextField(), countryCode = new BTextField(),
    alternativeServerName = new BTextField(), emailAddress = new BTextField();
  protected final BAbsTimeFE notBefore = new BAbsTimeFE(BAbsTime.now()), notAfter = new BAbsTimeFE(BAbsTime.make(BAbsTime.now().getMillis() + 365L * 86400000L));
  protected int keySize = 2048;
  protected final BTextField keySizeField = new BTextField("2048");
  protected final KeyPurposeChoice keyPurpose = new KeyPurposeChoice();
  protected BPassword pkPassword = BPassword.make("");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSelfSignedDialog.class);
}
