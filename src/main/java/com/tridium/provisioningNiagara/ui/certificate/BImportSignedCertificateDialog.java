/*
 * Modal dialog that collects a file naming format and a certificate alias and turns them into a
 * BImportSignedCertificateJobStep. The show factory builds the dialog, centers it on its owner,
 * opens it and, once open returns, reads the stored result. The constructor assembles header, body
 * and button pane through buildDialog; the body creates the editors and the button pane creates
 * the buttons that the OK and Cancel actions are linked to. OK stores a step and closes only when
 * an alias was typed, while Cancel closes and leaves the result null.
 */
package com.tridium.provisioningNiagara.ui.certificate;

import com.tridium.provisioningNiagara.certificate.BImportSignedCertificateJobStep;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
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
public class BImportSignedCertificateDialog extends BDialog
{
    public  void  okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }
    // Action slot that the OK button's actionPerformed topic is linked to in buildButtonPane;
    // invoking it runs doOkButtonPressed on this dialog.
    static  public  final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

    public  void  cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }
    static  public  final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);


    public Type getType() { return TYPE; }
    /**
     * Factory method to create and open an instance of BImportSignedCertificateDialog
     *
     * @param widget Parent widget for this dialog.
     * @return Object of type BImportSignedCertificateJobStep, or null if the dialog was cancelled
     */
    public static BImportSignedCertificateJobStep show(BWidget widget)
    {
        BImportSignedCertificateDialog dialog = new BImportSignedCertificateDialog(widget);
        dialog.setBoundsCenteredOnOwner();
        dialog.setResizable(false);
        dialog.open();
        return dialog.getResult();

    }

    /**
     * Constructor for the BImportSignedCertificateDialog class.
     *
     * @param owningWidget Owning Widget.
     */
    public BImportSignedCertificateDialog(BWidget owningWidget)
    {
        super(owningWidget, lex.getText("ImportSignedCertificateFactory.displayName"), true);
        this.setContent(buildDialog());
        // okButton is only assigned inside buildButtonPane, which buildDialog reaches, so this
        // call must follow setContent or it would pass null.
        this.setDefaultButton(this.okButton);
    }

    /**
     * Build the entire dialog.  This includes calling methods to build the header, body and button
     * panes.
     *
     * @return Object of type BWidget
     */
    private BWidget buildDialog()
    {
        BEdgePane pane = new BEdgePane();

        pane.setTop(buildHeader());
        pane.setCenter(buildBody());
        pane.setBottom(this.buildButtonPane());

        return pane;
    }

    /**
     * Build the header for this dialog.
     *
     * @return Object of type BWidget
     */
    private BWidget buildHeader()
    {
        return new BWizardHeader(null, lex.getText("ImportSignedCertificateFactory.displayName"),
                                 lex.get("ImportSignedCertificateFactory.description"));
    }

    private BWidget buildBody()
    {
        BGridPane contentPane = new BGridPane(1);
        contentPane.setHalign(BHalign.center);
        contentPane.setColumnAlign(BHalign.center);

        fileNaming = new BFrozenEnumFE();
        // The editor starts at the DEFAULT format, so OK yields that format unless the user picks
        // another one.
        fileNaming.loadValue(BFileNameFormat.DEFAULT);
        // The alias field starts empty, so OK is refused until something is typed here.
        certAlias = new BTextField("", 40, true);

        BGridPane contentGrid = new BGridPane(2);

        contentGrid.setRowGap(5);
        contentGrid.setColumnGap(5);
        contentGrid.setColumnAlign(BHalign.left);
        // Column 1 is the second, zero-based, so the editors take any extra width while the labels
        // keep their own size.
        contentGrid.setStretchColumn(1);

        contentGrid.add(null, new BLabel(lex.getText("ImportSignedCertificateDialog.fileNaming")));
        contentGrid.add(null, fileNaming);
        contentGrid.add(null, new BLabel(lex.getText("Provisioning.certificateAlias")));
        contentGrid.add(null, certAlias);

        contentPane.add(null, contentGrid);

        return new BBorderPane(contentPane,insets);
    }

    private BWidget buildButtonPane()
    {
        okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
        cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

        okButton.setEnabled(true);

        // Pressing OK fires actionPerformed, which this link turns into the okButtonPressed action
        // on the dialog; the Cancel link does the same for cancelButtonPressed.
        this.linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
        this.linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

        // Set up the button pane.
        BGridPane buttonPane = new BGridPane(2);
        buttonPane.setColumnAlign(BHalign.fill);
        buttonPane.setUniformColumnWidth(true);
        buttonPane.add(null, okButton);
        buttonPane.add(null, cancelButton);

        return new BBorderPane(buttonPane, insets);
    }

    /**
     * Validate the alias and, if present, set the result to an import job step and close the dialog.
     *
     * @param event the button event
     */
    public void doOkButtonPressed(BWidgetEvent event) throws Exception
    {
        // Only an empty alias is refused; a text of spaces has a length above zero and passes this
        // check.
        if (certAlias.getText().length() == 0)
        {
            BDialog.error(this, lex.getText("Provisioning.missingAlias"));
            // Returning without close keeps the dialog open and the result null, so the user can
            // correct the alias.
            return;
        }
        result = new BImportSignedCertificateJobStep((BFileNameFormat)fileNaming.saveValue(), certAlias.getText());

        // Closing lets open in show return, after which getResult hands back the step built above.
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


    // Private, so callers get the result only through show.
    private BImportSignedCertificateJobStep getResult()
    {
        return result;
    }

    private static final Lexicon lex = Lexicon.make("provisioningNiagara");
    // The same inset of 7 on all four sides, shared by the body and the button pane.
    private BInsets insets = BInsets.make(7);

    private BFrozenEnumFE fileNaming;
    private BTextField certAlias;

    private BButton okButton;
    private BButton cancelButton;

    // Null until OK passes validation, and still null when the dialog ends through Cancel.
    private BImportSignedCertificateJobStep result;

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BImportSignedCertificateDialog.class);

}
