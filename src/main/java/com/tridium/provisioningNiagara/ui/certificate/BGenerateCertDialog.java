package com.tridium.provisioningNiagara.ui.certificate;

import com.tridium.platcrypto.ui.BSelfSignedDialog;
import com.tridium.provisioningNiagara.certificate.BGenerateCertJobStep;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 * Reuses the certificate form of BSelfSignedDialog to collect the fields of a
 * BGenerateCertJobStep.
 */
@NiagaraType
@NiagaraAction(name = "focusEvent", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()")
public class BGenerateCertDialog extends BSelfSignedDialog
{
    public  void  focusEvent(BWidgetEvent parameter) { invoke(focusEvent, parameter, null); }
    static  public  final Action focusEvent = newAction(0, new BWidgetEvent(), null);

    public Type getType() { return TYPE; }
    /**
     * Factory method to create and open an instance of BGenerateCertDialog
     *
     * @param widget Parent widget for this dialog.
     * @return Object of type BGenerateCertJobStep, or null if the dialog produced no result
     */
    public static BGenerateCertJobStep show(BWidget widget)
    {
        // getResult stays null unless OK was pressed and the superclass accepted the fields.
        BGenerateCertDialog dialog = new BGenerateCertDialog(widget);
        dialog.setBoundsCenteredOnOwner();
        dialog.setResizable(false);
        dialog.open();
        return dialog.getResult();

    }

    /**
     * Constructor for the BGenerateCertDialog class.
     *
     * @param owningWidget Owning Widget.
     */
    public BGenerateCertDialog(BWidget owningWidget)
    {
        super(owningWidget, null);
        // Pre-fills the common name with lexicon text that the user is expected to replace.
        commonName.setText(provisioningLex.getText("GenerateCertDialog.hostname"));
        // Routes the common name field's focus events to doFocusEvent, which shows the host name
        // warning.
        this.linkTo(null, commonName, BTextField.focusEvent, focusEvent);
    }

    /**
     * Build the header for this dialog.
     *
     * @return Object of type BWidget.
     */
    protected BWidget buildHeader()
    {
        return new BWizardHeader(null, provisioningLex.getText("GenerateCertDialog.title"), provisioningLex.get("GenerateCertDialog.description"));
    }

    /**
     * Perform actions on ok button press.  This will set the result of the dialog to be a
     * BGenerateCertJobStep built from the values entered in the dialog.
     *
     * @param event the button event
     * @throws Exception
     */
    public void doOkButtonPressed(BWidgetEvent event) throws Exception
    {
        super.doOkButtonPressed(event);
        // The superclass keeps the dialog open when it refuses the entered fields. Only a closed
        // dialog yields a result.
        if (isOpen()) return; // the fields were refused

        // keySize, keyPurpose and pkPassword are taken from the superclass form's state as it
        // stands after its own OK handling.
        result = new BGenerateCertJobStep( alias.getText(), commonName.getText(), organizationalUnit.getText(),
                                           organization.getText(), locality.getText(), stateProvince.getText(),
                                           countryCode.getText(), (BAbsTime) notBefore.saveValue(),
                                           (BAbsTime) notAfter.saveValue(), keySize,
                                           keyPurpose.getValue(),
                                           alternativeServerName.getText(), emailAddress.getText(),
                                           pkPassword);

    }

    /**
     * Warn the user, once, that the common name they enter may not match their host name.
     */
    public void doFocusEvent(BWidgetEvent event)
    {
        // The flag limits the warning to the first focus event of each dialog instance.
        if (!youHaveBeenWarned)
        {
            youHaveBeenWarned = true;
            BDialog.open(this, provisioningLex.getText("GenerateCertDialog.warning.noMatch"),
                                 provisioningLex.getText("GenerateCertDialog.warning.noMatch.description"),
                                 BDialog.OK, BDialog.WARNING_ICON, (String) null);
        }
    }

    public BGenerateCertJobStep getResult()
    {
        return result;
    }

    public static Logger log = Logger.getLogger("provisioning.GenerateCertDialog");
    public static final Lexicon provisioningLex = Lexicon.make("provisioningNiagara");

    private BGenerateCertJobStep result;
    private boolean youHaveBeenWarned = false;
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BGenerateCertDialog.class);

}
