/*
 * Modal dialog that collects a username, a password entered twice and an optional host address,
 * and turns them into a reciprocal connection setup step. The constructor builds a header, a
 * three-column field grid and an OK/Cancel pane. Each button's actionPerformed is linked to one of
 * the dialog's actions, which are handled by doOkButtonPressed and doCancelButtonPressed. OK
 * validates the inputs, stores a new BSetupReciprocalConnectionStep in result and closes. Cancel
 * closes without setting result. show() opens the dialog and returns getResult(), which is null
 * unless OK passed validation.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

import com.tridium.nre.util.IPAddressUtil;
import com.tridium.provisioningNiagara.bootstrap.BSetupReciprocalConnectionStep;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.util.logging.Logger;

import javax.baja.batchJob.BJobStep;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;

/**
 *  Dialog that collects the credentials and optional address
 *  for a reciprocal connection setup step
 */
@NiagaraType
@NiagaraActions(
    { @NiagaraAction(name="okButtonPressed", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()") ,
      @NiagaraAction(name="cancelButtonPressed", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()")
    }
)
public class BSetupReciprocalConnectionStepDialog
    extends BDialog
{
  // Declared to match the NiagaraAction annotation; invoking it dispatches to doOkButtonPressed,
  // and the OK button's link fires it.
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }

  //region Type
  @Override
  public Type getType() { return TYPE; }
  // TYPE deliberately hides the TYPE field inherited from BDialog.
  @SuppressWarnings("hiding")
  public static final Type TYPE = Sys.loadType(BSetupReciprocalConnectionStepDialog.class);
  //endregion

  public static Logger log = Logger.getLogger("provisioning");

  /////////////////////////////////////////////////////////////////////////
  // Show & Save
  /////////////////////////////////////////////////////////////////////////

  public BSetupReciprocalConnectionStepDialog(BWidget owner)
     throws Exception
  {
    // The title is passed as an empty string here and set from the lexicon right after, because
    // lexValue needs the dialog's type and lexicon.
    super(owner, "", true);

    setTitle(lexValue("title"));
    setContent(buildDialog());
    // Must follow setContent, because buildButtonPane is what creates okButton.
    setDefaultButton(okButton);
  }

  @SuppressWarnings("unused")
  public static BJobStep show(BWidget owner) throws Exception
  {
    BSetupReciprocalConnectionStepDialog dialog = new BSetupReciprocalConnectionStepDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();

    // result is read right after open returns, so it is whatever doOkButtonPressed stored, or
    // null.
    return dialog.getResult();
  }

  /////////////////////////////////////////////////////////////////////////
  // Lex utils
  /////////////////////////////////////////////////////////////////////////

  protected String lexKey(String keySuffix)
  {
    // Keys are prefixed with the type name, so "title" becomes "<typeName>.title" in the lexicon.
    return getType().getTypeName() + "." + keySuffix;
  }

  protected String lexValue(String keySuffix, Object... parameters)
  {
    return getLexicon().getText(lexKey(keySuffix), parameters);
  }

  /////////////////////////////////////////////////////////////////////////
  // Build UI
  /////////////////////////////////////////////////////////////////////////

  /**
   * Build the dialog ui components
   *
   * @return dialog root widget
   */
  private BWidget buildDialog()
      throws Exception
  {
    BEdgePane pane = new BEdgePane();

    pane.setTop(buildHeader());
    pane.setCenter(buildContent());
    pane.setBottom(buildButtonPane());

    return pane;
  }

  /** Build the header panel */
  private BWidget buildHeader()
  {
    return new BWizardHeader(null, lexValue("title"), lexValue("description"));
  }

  /** Build the main content panel */
  private BWidget buildContent() throws Exception
  {
    // Three columns per row: label, editor, and a required marker or an empty label.
    BGridPane contentGrid = new BGridPane(3);

    // Username
    addField(contentGrid, "username", username, true);

    // Password
    addField(contentGrid, "password", password, true);
    // The confirmation field exists only so doOkButtonPressed can compare the two entries.
    addField(contentGrid, "confirmPassword", confirmPassword, true);

    // Address
    addField(contentGrid, "address", address, false);

    // Build content panel
    return new BEdgePane(null, contentGrid, null, null, new BLabel(lexValue("topText")));
  }

  private void addField(BGridPane grid, String labelLexKey, BValue field, boolean required)
  {
    grid.add(null, new BLabel(lexValue(labelLexKey)));
    grid.add(null, field);

    // The empty label on optional rows keeps each row at exactly three cells; without it, later
    // fields would shift into the wrong columns.
    if (required) grid.add(null, new BLabel("(" + lexValue("required") + ")"));
    else grid.add(null, new BLabel(""));
  }

  private BWidget buildButtonPane()
      throws Exception
  {
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

    // OK stays enabled at all times; invalid input is caught when it is pressed rather than by
    // disabling the button.
    okButton.setEnabled(true);

    // The link names must differ, or the second link would clash with the first.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

    BGridPane buttonPane = new BGridPane(2);

    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);

    return new BBorderPane(buttonPane, 7, 7, 7, 7);
  }

  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    // Username
    if (username.getText().length() == 0)
    {
      BDialog.error(this, lexValue("noUsername"));
      return;
    }

    // Password
    BPassword p1 = (BPassword) password.saveValue();
    BPassword p2 = (BPassword) confirmPassword.saveValue();

    // Each password must be non-null and not blank after trimming. For example, "   " counts as
    // missing.
    if ((p1 == null || p1.getValue().trim().length() == 0) ||
          (p2 == null || p2.getValue().trim().length() == 0))
    {
      BDialog.error(this, lexValue("noPassword"));
      return;
    }
    else if (!SecurityUtil.equals(p1.getValue(), p2.getValue()))
    {
      BDialog.error(this, lexValue("passwordMismatch"));
      return;
    }

    // Address
    BOrd addressOrd = BOrd.NULL;

    String addressStr = address.getText().trim();
    if (addressStr.length() > 0)
    {
      if (IPAddressUtil.isNumericAddr(addressStr) || IPAddressUtil.isHostname(addressStr))
      {
        addressOrd = BOrd.make("ip:" + addressStr);
      }
      else
      {
        BDialog.error(this, lexValue("invalidAddress"));
        return;
      }
    }


    // Return the step
    result = new BSetupReciprocalConnectionStep(username.getText(), (BPassword) password.saveValue(), addressOrd);
    // close() runs only after every check passes; each error path returns early, which leaves the
    // dialog open for correction.
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event) throws Exception
  {
    // Closing without setting result makes show() return null.
    close();
  }

  public BJobStep getResult()
  {
    return result;
  }

  /////////////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////////////

  private BJobStep result;

  private BButton okButton;
  private BButton cancelButton;

  private BTextField username = new BTextField();
  private BPasswordFE password = new BPasswordFE();
  private BPasswordFE confirmPassword = new BPasswordFE();
  private BTextField address = new BTextField();
}
