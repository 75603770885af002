/*
 * Modal dialog that gathers a server certificate alias, a CA alias, a CA password and a validity
 * window, and turns them into a BSignCertJobStep. The show factory centers and opens the dialog
 * and, after open returns, reads the stored result. The body seeds the date editors from fields
 * set at construction to now and now plus 365 days. The OK handler checks aliases, then the
 * password, then the dates, in that order; any failure shows an error and returns with the dialog
 * still open, and only full success stores a step and closes.
 */
package com.tridium.provisioningNiagara.ui.certificate;

import com.tridium.provisioningNiagara.certificate.BSignCertJobStep;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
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
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraActions(
        {
                @NiagaraAction(name = "okButtonPressed", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()"),
                @NiagaraAction(name = "cancelButtonPressed", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()")
        }
)
public class BSignCertDialog extends BDialog
{
    public  void  okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }
    static  public  final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

    public  void  cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }
    static  public  final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);


    public Type getType() { return TYPE; }
    // Returns the step stored by OK, or null if the dialog ended through Cancel; the result is
    // read only after open returns.
    public static BSignCertJobStep show(BWidget widget)
    {
        BSignCertDialog dialog = new BSignCertDialog(widget);
        dialog.setBoundsCenteredOnOwner();
        dialog.setResizable(false);
        dialog.open();
        return dialog.getResult();
    }

    /**
     * Constructor for the BSignCertDialog class.
     *
     * @param owningWidget Owning widget.
     */
    public BSignCertDialog(BWidget owningWidget)
    {
        super(owningWidget, lex.getText("SignCertDialog.title"), true);
        this.setContent(buildDialog());
        // okButton is created in buildButtonPane during buildDialog, so the default button can
        // only be set after setContent.
        this.setDefaultButton(this.okButton);
    }

    // Main private method to build the dialog pane
    private BWidget buildDialog()
    {
        BEdgePane pane = new BEdgePane();

        pane.setTop(buildHeader());
        pane.setCenter(buildBody());
        pane.setBottom(this.buildButtonPane());

        return pane;
    }

    private BWidget buildHeader()
    {
        return new BWizardHeader(null,lex.getText("SignCertDialog.title"),lex.get("SignCertDialog.description"));
    }

    private BWidget buildBody()
    {
        BGridPane contentPane = new BGridPane(1);
        contentPane.setHalign(BHalign.center);
        contentPane.setColumnAlign(BHalign.center);

        serverCertAlias = new BTextField("");
        caCertAlias = new BTextField("");
        caPasswordEditor = new BPasswordFE();
        // Field initializers run before the constructor body, so these editors show the
        // construction time and a time exactly 365 days of milliseconds later.
        notBeforeFE = new BAbsTimeFE(this.notBefore);
        notAfterFE = new BAbsTimeFE(this.notAfter);

        BGridPane contentGrid = new BGridPane(2);

        contentGrid.setRowGap(5);
        contentGrid.setColumnGap(5);
        contentGrid.setColumnAlign(BHalign.left);
        // Column 1, the second, stretches so the text fields and editors take the spare width.
        contentGrid.setStretchColumn(1);

        contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.serverAlias")));
        contentGrid.add(null, this.serverCertAlias);
        contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.caAlias")));
        contentGrid.add(null, this.caCertAlias);
        contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.caPasswordEditor")));
        contentGrid.add(null, caPasswordEditor);
        contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.notBefore")));
        contentGrid.add(null, this.notBeforeFE);
        contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.notAfter")));
        contentGrid.add(null, this.notAfterFE);
        contentPane.add(null, contentGrid);

        // A border of 7 on each side, as around the button pane.
        return new BBorderPane(contentPane, 7, 7, 7, 7);
    }

    private BWidget buildButtonPane()
    {
        this.okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
        this.cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

        this.okButton.setEnabled(true);

        // Each button's actionPerformed is linked to the matching action on this dialog, which
        // dispatches to doOkButtonPressed or doCancelButtonPressed.
        this.linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
        this.linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

        // Set up the button pane.
        BGridPane buttonPane = new BGridPane(2);
        buttonPane.setColumnAlign(BHalign.fill);
        buttonPane.setUniformColumnWidth(true);
        buttonPane.add(null, okButton);
        buttonPane.add(null, cancelButton);

        return new BBorderPane(buttonPane, 7, 7, 7, 7);
    }

    /**
     * Validate the aliases, CA password and dates; if valid, set the result to a sign job step
     * and close the dialog.
     *
     * @param event the button event
     */
    public void doOkButtonPressed(BWidgetEvent event) throws Exception
    {
        // Both aliases are required, but only an empty text is refused; spaces pass this check.
        if ((serverCertAlias.getText().length() == 0) || (caCertAlias.getText().length() == 0 ))
        {
            BDialog.error(this, lex.getText("SignCertDialog.missingValues"));
            return;
        }

        // A null value from the editor is treated like an empty password in the next check.
        BPassword caPassword =  (BPassword)this.caPasswordEditor.saveValue();

        // The plain text is read inside AccessController.doPrivileged, so it runs with this code's
        // own permissions; a password of only spaces trims to length 0 and is refused like a
        // missing one.
        if ((caPassword == null) || (AccessController.doPrivileged((PrivilegedAction<String>)caPassword::getValue).trim().length() == 0 ))
        {
            BDialog.error(this, lex.getText("SignCertDialog.noPassword"));
            return;
        }

        // Check that the dates are valid
        BAbsTime notBefore = (BAbsTime)this.notBeforeFE.saveValue();
        // These locals shadow the fields; the values come from the editors, not from the initial
        // defaults.
        BAbsTime notAfter = (BAbsTime)this.notAfterFE.saveValue();

        // Only an end before the start is refused; equal times, such as both at 1000 ms, pass
        // because 1000 < 1000 is false.
        if (notAfter.getMillis() < notBefore.getMillis())
        {
            BDialog.error(this, lex.getText("SignCertDialog.dateError"));
            return;
        }

        // The saved password object is passed unchanged, not its trimmed text.
        this.result = new BSignCertJobStep(this.serverCertAlias.getText(), this.caCertAlias.getText(), caPassword,
                notBefore, notAfter);

        // Closing lets open in show return so getResult can hand back this step.
        this.close();
    }

    /**
     * Close the dialog without a result.
     *
     * @param event the button event
     */
    public void doCancelButtonPressed(BWidgetEvent event) throws Exception
    {
        this.close();
    }

    private BSignCertJobStep getResult()
    {
        return this.result;
    }


// Private Variables
    private static final Lexicon lex = Lexicon.make("provisioningNiagara");

    private BTextField serverCertAlias;
    private BTextField caCertAlias;

    private BPasswordFE caPasswordEditor;
    private BAbsTimeFE notBeforeFE;
    private BAbsTimeFE notAfterFE;

    // Read only once in buildBody to seed the editors; later edits never write back here.
    private BAbsTime notBefore = BAbsTime.now();
    private BAbsTime notAfter =  BAbsTime.now().add(BRelTime.makeDays(365));

    private BButton okButton;
    private BButton cancelButton;

    // Null until every check in doOkButtonPressed passes, and still null after Cancel.
    private BSignCertJobStep result;

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BSignCertDialog.class);
}
