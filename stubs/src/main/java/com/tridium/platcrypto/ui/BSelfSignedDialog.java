// Stand-in for the Niagara framework's BSelfSignedDialog: the dialog that asks for a self-signed certificate's fields; OK checks them and closes.
package com.tridium.platcrypto.ui;

import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import javax.baja.security.BPassword;
import javax.baja.sys.*;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;

public class BSelfSignedDialog extends BDialog
{
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  public BSelfSignedDialog(BWidget owner, Object cryptoManager)
  {
    super(owner, "", true);
    setContent(buildHeader());
  }

  protected BWidget buildHeader() { return null; }
  public void setResizable(boolean r) {}

  /** Reads the key size and purpose the user chose; the subclass makes its result. */
  public void doOkButtonPressed(BWidgetEvent event) throws Exception { close(); }
  public void doCancelButtonPressed(BWidgetEvent event) { close(); }

  /** The purpose the user picked (0 = server). */
  public static class KeyPurposeChoice { int value; public int getValue() { return value; } public void setValue(int v) { value = v; } }

  protected final BTextField alias = new BTextField(), commonName = new BTextField(), organizationalUnit = new BTextField(),
    organization = new BTextField(), locality = new BTextField(), stateProvince = new BTextField(), countryCode = new BTextField(),
    alternativeServerName = new BTextField(), emailAddress = new BTextField();
  protected final BAbsTimeFE notBefore = new BAbsTimeFE(BAbsTime.now()), notAfter = new BAbsTimeFE(BAbsTime.make(BAbsTime.now().getMillis() + 365L * 86400000L));
  protected int keySize = 2048;
  protected final KeyPurposeChoice keyPurpose = new KeyPurposeChoice();
  protected BPassword pkPassword = BPassword.make("");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSelfSignedDialog.class);
}
