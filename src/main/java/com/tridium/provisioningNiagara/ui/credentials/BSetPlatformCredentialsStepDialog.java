/*
 * Shows a dialog that collects a platform user name, a password typed twice and a FIPS mode flag,
 * and turns them into a BSetPlatformCredentialsJobStep. The constructor builds a header, a grid of
 * entry fields and an OK/Cancel bar, and links each button to an action whose do-method checks the
 * input or closes the dialog. show() creates, centres and opens the dialog, then returns
 * getResult(). That result is set in only one place: the OK handler, once every check has passed.
 * It therefore stays null after Cancel or after any other close.
 */
package com.tridium.provisioningNiagara.ui.credentials;

import com.tridium.platDaemon.ui.acctmgt.QnxUserNameController;
import com.tridium.provisioningNiagara.credentials.BSetPlatformCredentialsJobStep;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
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
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraActions
({
  @NiagaraAction
  (
    name = "okButtonPressed",
    parameterType = "BWidgetEvent",
    defaultValue = "new BWidgetEvent()"
  ),
  @NiagaraAction
  (
    name = "cancelButtonPressed",
    parameterType = "BWidgetEvent",
    defaultValue = "new BWidgetEvent()"
  )
})

/**
 * BSetPlatformCredentialsStepDialog is a dialog
 * for the user to specify platform username and password.
 *
 */
public class BSetPlatformCredentialsStepDialog extends BDialog
{

////////////////////////////////////////////////////////////////
// Action "okButtonPressed"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code okButtonPressed} action.
   * @see #okButtonPressed(BWidgetEvent event)
   */
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the {@code okButtonPressed} action.
   * @see #okButtonPressed
   */
  public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }

////////////////////////////////////////////////////////////////
// Action "cancelButtonPressed"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code cancelButtonPressed} action.
   * @see #cancelButtonPressed(BWidgetEvent event)
   */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the {@code cancelButtonPressed} action.
   * @see #cancelButtonPressed
   */
  public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetPlatformCredentialsStepDialog.class);
  
  /**
   * Constructor
   */
  public BSetPlatformCredentialsStepDialog(BWidget owner) throws Exception
  {
    // Instance field initializers run right after this super call, so newUser, newPassword and
    // newConfirm already exist when buildDialog adds them to the grid.
    super(owner, lex.getText("SetPlatformCredentialsStepDialog.title"), true);
    
    setContent(buildDialog());
    // This must come after buildDialog, because okButton is only created inside buildButtonPane
    // and is null before then.
    setDefaultButton(okButton);
  }
  
  /**
   * show
   */
  public static BSetPlatformCredentialsJobStep show(BWidget owner) throws Exception
  {
    // The caller gets null unless the user pressed OK with a non-empty user name and two matching,
    // non-blank passwords.
    BSetPlatformCredentialsStepDialog d = new BSetPlatformCredentialsStepDialog(owner);
    d.setBoundsCenteredOnOwner();
    d.setResizable(false);
    d.open();
    return d.getResult();
  }
  
  /**
   * Build the entire dialog
   */
  private BWidget buildDialog() throws Exception
  {
    // The header goes on top, the entry grid in the centre and the button bar along the bottom.
    BEdgePane locPane = new BEdgePane();
    locPane.setTop(buildHeader());
    locPane.setCenter(buildContent());
    locPane.setBottom(buildButtonPane());
    return locPane;
  }
  
  /**
   * Build widget for dialog's header pane.
   */
  private BWidget buildHeader()
  {
    try
    {
      return new BWizardHeader(null, 
                               lex.getText("SetPlatformCredentialsStepDialog.title"), 
                               lex.get("SetPlatformCredentialsStepDialog.description"));
    }
    catch(Exception e)
    {
      // The warning is logged and the exception rethrown, so a failed header also fails the
      // constructor and show().
      log.warning(lex.getText("SetPlatformCredentialsStepDialog.headerError"));
      throw e; 
    }
  }
  
  /**
   * Build main widget for dialog's credentials entry. 
   * 
   * @return the main component
   */
  private BWidget buildContent() throws Exception
  {  
    // Two columns hold a label followed by its field on each row. The FIPS check box therefore
    // lands alone in the first cell of a fourth row.
    BGridPane contentGrid = new BGridPane(2);
    contentGrid.add(null, new BLabel(lex.getText("SetPlatformCredentialsStepDialog.newUsername")));
    contentGrid.add(null, newUser);
    contentGrid.add(null, new BLabel(lex.getText("SetPlatformCredentialsStepDialog.newPassword")));
    contentGrid.add(null, newPassword);
    contentGrid.add(null, new BLabel(lex.getText("SetPlatformCredentialsStepDialog.newConfirm")));
    contentGrid.add(null, newConfirm);
    isFipsCheckBox = new BCheckBox(lex.getText("SetSystemPassphraseStepDialog.label.fipsMode"));
    // FIPS mode starts selected, so the job step gets true unless the user clears the box.
    isFipsCheckBox.setSelected(true);
    isFipsCheckBox.setEnabled(true);
    contentGrid.add(null, isFipsCheckBox);
    newUser.setController(new QnxUserNameController());
    
    return new BEdgePane(null, contentGrid, null, null, new BLabel(lex.getText("SetPlatformCredentialsStepDialog.topText")));
  }

  /**
   * Build widget for button bar.
   * 
   * @return Component that holds the button bar
   */
  private BWidget buildButtonPane() throws Exception
  {
   
    // Button captions come from the shared bajaui lexicon, not from the provisioningNiagara one.
    okButton     = new BButton(UiLexicon.bajaui().getText("dialog.ok"));  
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    okButton.setEnabled(true);
    
    // The links make each button's actionPerformed topic invoke the matching action, which runs
    // doOkButtonPressed or doCancelButtonPressed. Each link is given its own name.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    
    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);

    return new BBorderPane(buttonPane, 7, 7, 7, 7);
  }

  /**
   * OK button was pushed
   * 
   * @param event The BWidgetEvent that indicates what happened
   */
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    // Only an empty string is rejected here, because the text is not trimmed. A name of just
    // spaces passes this check.
    if (newUser.getText().length() == 0)
    {
      BDialog.error(this,lex.getText("SetPlatformCredentialsStepDialog.noUserName"));
      return;
    }
    
    // saveValue may yield null. Each password value is read through AccessController.doPrivileged.
    BPassword p1 = (BPassword)newPassword.saveValue();
    BPassword p2 = (BPassword)newConfirm.saveValue();
    // Blank means null or only whitespace after trimming. For example, "   " trims to length 0 and
    // raises the noPassword error.
    if (p1 == null || AccessController.doPrivileged((PrivilegedAction<String>)p1::getValue).trim().length() == 0 ||
        p2 == null || AccessController.doPrivileged((PrivilegedAction<String>)p2::getValue).trim().length() == 0)
    {
      BDialog.error(this,lex.getText("SetPlatformCredentialsStepDialog.noPassword"));
      return;
    }
    
    // The two values are compared untrimmed, so "abc" and "abc " count as a mismatch.
    if (!SecurityUtil.equals(AccessController.doPrivileged((PrivilegedAction<String>)p1::getValue), 
                             AccessController.doPrivileged((PrivilegedAction<String>)p2::getValue)))
    {
      BDialog.error(this,lex.getText("SetPlatformCredentialsStepDialog.passwordMismatch"));
      return;
    }
    
    // The password is read from the editor again rather than reused from p1. The FIPS flag is
    // false if the check box was never built.
    result = new BSetPlatformCredentialsJobStep(newUser.getText(), 
                                                (BPassword)newPassword.saveValue(),
                                                isFipsCheckBox != null && isFipsCheckBox.isSelected());
    
    
    // The result is set before closing, so show() can return it once open() returns.
    close();
  }
    
 /**
  * Cancel button was pushed
  * 
  * @param event The BWidgetEvent that indicates what happened
  */
  public void doCancelButtonPressed(BWidgetEvent event) throws Exception
  {
    // No result is stored here, so show() returns null after Cancel.
    close();
  }

  public BSetPlatformCredentialsJobStep getResult() { return result; }
    
  //endregion

  public static Logger log = Logger.getLogger("provisioning.setplatformcredentials");
  public static final Lexicon lex = 
    Lexicon.make("provisioningNiagara");
  
  // Stays null until doOkButtonPressed passes every check.
  private BSetPlatformCredentialsJobStep result;
  
  private BButton okButton;
  private BButton cancelButton;
  
  private BTextField newUser = new BTextField();
  private BPasswordFE newPassword = new BPasswordFE();
  private BPasswordFE newConfirm = new BPasswordFE();
  // Created and added to the grid in buildContent.
  private BCheckBox isFipsCheckBox = null;
}
