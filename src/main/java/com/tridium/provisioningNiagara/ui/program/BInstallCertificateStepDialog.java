/*
 * Presents a modal dialog where the user picks a certificate alias from a table built on the user
 * trust store, and chooses one of three policies for when that alias already exists. It then
 * builds a BInstallCertificateJobStep from those choices. show() constructs the dialog, opens it,
 * and returns the step that doOkButtonPressed stored, or null if the dialog closed any other way.
 * The constructor assembles a header, the table with its radio buttons, and OK/Cancel buttons.
 * Widget events reach the do* handlers through links to the three declared actions, and OK is
 * enabled only while a table row is selected.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.provisioningNiagara.program.BInstallCertificateJobStep;
import com.tridium.provisioningNiagara.program.BInstallCertificatePolicyEnum;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 * The InstallCertificateStepDialog is a modal dialog used to configure
 * an install certificate job step.
 */
@NiagaraType
@NiagaraActions({@NiagaraAction(name = "okButtonPressed", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()"),
                 @NiagaraAction(name = "cancelButtonPressed", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()"),
                 @NiagaraAction(name = "selectionModified", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()")})
public class BInstallCertificateStepDialog extends BDialog {

////////////////////////////////////////////////////////////////
// Action Constructors
////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////
// okButtonPressed
////////////////////////////////////////////////////////////////

  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

  // Invoking this action runs doOkButtonPressed; buildButtonPane links the OK button's
  // actionPerformed topic to it.
  public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }

////////////////////////////////////////////////////////////////
// cancelButtonPressed
////////////////////////////////////////////////////////////////

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  // Invoking this action runs doCancelButtonPressed; buildButtonPane links the Cancel button's
  // actionPerformed topic to it.
  public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }

////////////////////////////////////////////////////////////////
// selectionModified
////////////////////////////////////////////////////////////////

  public static final Action selectionModified = newAction(0, new BWidgetEvent(), null);

  // Linked to the table's selectionModified topic so that doSelectionModified can recheck whether
  // OK may be enabled.
  public void selectionModified(BWidgetEvent parameter) { invoke(selectionModified, parameter, null); }

////////////////////////////////////////////////////////////////
// Auto-generated methods
////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> for this type of object
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertificateStepDialog.class);
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");

  private BInstallCertTable table;
  private BButton okButton;
  private BButton cancelButton;
  // Crypto manager passed in by the caller; buildContent reads the user trust store from it to
  // fill the table.
  private ICoreCryptoManager ccm;
  // Stays null until OK is pressed, which is how show() tells an accepted dialog from one that was
  // closed otherwise.
  private BInstallCertificateJobStep result;
  // The three radio buttons share one toggle group, so selecting one clears the others;
  // doOkButtonPressed maps the selected one to a policy.
  private BRadioButton installUnique;
  private BRadioButton replace;
  private BRadioButton dontInstall;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BInstallCertificateStepDialog(BWidget widget, ICoreCryptoManager ccm) throws Exception {
    // The third argument asks for a modal dialog, which lets show() read the result as soon as
    // open() returns.
    super(widget, lex.getText("InstallCertificateStepDialog.title"), true);
    this.ccm = ccm;
    // buildDialog must run before setDefaultButton because buildButtonPane is what creates
    // okButton; in the other order a null button would be passed.
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  /**
   * Pop the dialog and return a new BInstallCertificateJobStep instance
   * configured with the user's input.  If the user cancels the dialog,
   * then null is returned.
   */
  public static BInstallCertificateJobStep show(BWidget widget, ICoreCryptoManager ccm) throws Exception {
    BInstallCertificateStepDialog dialog = new BInstallCertificateStepDialog(widget, ccm);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    // Returns only after the dialog is closed, and only the OK handler sets the result before
    // closing.
    dialog.open();
    return dialog.getResult();
  }

////////////////////////////////////////////////////////////////
// User Interface
////////////////////////////////////////////////////////////////

  /**
   * Build the dialog's main content pane.
   */
  private BWidget buildDialog() throws Exception {
    BEdgePane pane = new BEdgePane();
    pane.setTop(buildHeader());
    pane.setCenter(buildContent());
    pane.setBottom(buildButtonPane());
    return pane;
  }

  /**
   * Build the dialog's header pane.
   */
  private BWidget buildHeader() {
    try {
      return new BWizardHeader(null, lex.getText("InstallCertificateStepDialog.title"),
                                     lex.get("InstallCertificateStepDialog.description")
      );
    }
    catch (Exception e) {
      System.out.println("build header");
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Build the dialog's center pane.
   */
  private BWidget buildContent() throws Exception {

    // The table has to exist before buildButtonPane runs, since that method reads its selection;
    // buildDialog keeps this order by building the center pane before the button pane.
    table = new BInstallCertTable(ccm, ccm.getUserTrustStore());
    table.load();
    // Single selection ties the step to one alias, which getSelectedAlias supplies in
    // doOkButtonPressed.
    table.setMultipleSelection(false);

    BGridPane usagegrid = new BGridPane(3);

    ToggleCommandGroup<ToggleCommand> group = new ToggleCommandGroup();

    // installUnique starts selected, matching the fallback policy in doOkButtonPressed.
    installUnique =  new BRadioButton(group, lex.getText("InstallCertificateStepDialog.installUnique"), true);
    replace =  new BRadioButton(group, lex.getText("InstallCertificateStepDialog.replace"), false);
    dontInstall =  new BRadioButton(group, lex.getText("InstallCertificateStepDialog.dontInstall"), false);

    usagegrid.add(null, installUnique);
    usagegrid.add(null, replace);
    usagegrid.add(null, dontInstall);
    return new BEdgePane(table, usagegrid, null, null, new BLabel(lex.getText("InstallCertificateStepDialog.ifAliasExists")) );

  }

  /**
   * Build the dialog's button pane.
   */
  private BWidget buildButtonPane() throws Exception
  {
    okButton     = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

    // OK starts enabled only if the freshly loaded table already has a selected row;
    // doSelectionModified applies the same rule afterwards.
    okButton.setEnabled(table.getSelection().getRows().length > 0);
    // Each link connects a widget topic to one of this dialog's actions, and invoking that action
    // runs the matching do* method.
    linkTo("linkA", okButton,     BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    linkTo("linkC", table, BTable.selectionModified, selectionModified);

    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);

    // Pads the button row by 7 on every side.
    return new BBorderPane(buttonPane, 7, 7, 7, 7);
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    // Checks the radio buttons in display order and takes the first one selected; if none reports
    // as selected, it falls back to INSTALL_UNIQUE, the policy the dialog starts with.
    final int policy;
    if (installUnique.getSelected())
    {
      policy = BInstallCertificatePolicyEnum.INSTALL_UNIQUE;
    }
    else if (replace.getSelected())
    {
      policy = BInstallCertificatePolicyEnum.REPLACE;
    }
    else if (dontInstall.getSelected())
    {
      policy = BInstallCertificatePolicyEnum.DONT_INSTALL;

    }
    else
    {
      // default
      policy = BInstallCertificatePolicyEnum.INSTALL_UNIQUE;
    }
    // result must be set before close(), because show() reads getResult() as soon as the modal
    // open() call returns.
    result = new BInstallCertificateJobStep(table.getSelectedAlias(), BInstallCertificatePolicyEnum.make(policy));
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event) throws Exception
  {
    // Closes without setting result, so show() returns null.
    close();
  }

  public void doSelectionModified(BWidgetEvent event) throws Exception
  {
    // OK is enabled exactly when at least one row is selected: zero rows disables it, one row
    // enables it.
    okButton.setEnabled(table.getSelection().getRows().length > 0);
  }

  public BInstallCertificateJobStep getResult()
  {
    return result;
  }
}
