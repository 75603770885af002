/*
 * Singleton factory for the step that imports a CA-signed certificate. A dialog configures the
 * step, and the result is tagged with this factory's type before being handed back; the factory
 * also gives the step's description and a shared icon.
 */
package com.tridium.provisioningNiagara.ui.certificate;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BImportSignedCertificateFactory is a BJobStepFactory which creates BImportSignedCertificateJobSteps.
 *
 */
@NiagaraType(
    agent = @AgentOn(types = { "provisioningNiagara:ImportSignedCertificateJobStep" })
)
@NiagaraSingleton
public class BImportSignedCertificateFactory
  extends BStationStepFactory
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BImportSignedCertificateFactory INSTANCE = new BImportSignedCertificateFactory();

////////////////////////////////////////////////////////////////
// Auto-generated methods
////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> for this type of object
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImportSignedCertificateFactory.class);
////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  /**
   * Return a brief textual description for this kind of job step.
   */
  public String getDescription(Context cx) { return LEX.getText("ImportSignedCertificateFactory.description"); }

  /**
   * Return the BImportSignedCertificateJobStep configured in a BImportSignedCertificateDialog, or null on cancel.
   */
  public BJobStep makeStep(BWidget widget, BBatchJob job, BObject target, BObject source, Context cx)
      throws Exception
  {
    // Only the widget reaches the dialog, so the job, target, source and context have no effect on
    // the step that is built.
    BJobStep step = BImportSignedCertificateDialog.show(widget);
    // Null here means the dialog produced no step, and it is returned unchanged without a factory
    // type.
    if (step == null) return null;

    // Records this factory's type spec on the step, matching the agent annotation that ties this
    // factory to ImportSignedCertificateJobStep.
    step.setFactoryType(getType().getTypeSpec());

    return step;
  }
////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  // Built once at class initialisation from the standard certificate icon and returned by every
  // getIcon call.
  private static final BIcon icon = BIcon.std("certificate.png");

}
