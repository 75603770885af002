/*
 * Singleton factory for the install-certificate step. It finds the certificate manager service of
 * the target, hands it to a dialog that configures the step, and stamps the result with this
 * factory's type. Unlike the certificate factories, it depends on the target, and its icon is
 * named by the lexicon.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.crypto.core.io.ICoreCryptoManager;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.naming.BOrd;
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
 * BInstallCertificateStepFactory is a BJobStepFactory which creates BInstallCertificateJobSteps.
 *
 */
@NiagaraType(
    agent = @AgentOn(types = { "provisioningNiagara:InstallCertificateJobStep" })
)
@NiagaraSingleton
public class BInstallCertificateStepFactory
  extends BStationStepFactory
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BInstallCertificateStepFactory INSTANCE = new BInstallCertificateStepFactory();

////////////////////////////////////////////////////////////////
// Auto-generated methods
////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> for this type of object
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertificateStepFactory.class);
////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  /**
   * Return a brief textual description for this kind of job step.
   */
  public String getDescription(Context cx) { return LEX.getText("InstallCertificateStepFactory.description"); }

  /**
   * Return the BInstallCertificateJobStep configured in a BInstallCertificateStepDialog, or null on cancel.
   */
  public BJobStep makeStep(BWidget widget, BBatchJob job, BObject target, BObject source, Context cx)
      throws Exception
  {
    // The ord service:platCrypto:CertManagerService is resolved against the target, and the result
    // is cast to ICoreCryptoManager. A failed resolve, or a service that is not a crypto manager,
    // throws out of makeStep before any dialog opens.
    BJobStep step = BInstallCertificateStepDialog.show(widget, (ICoreCryptoManager)BOrd.make("service:platCrypto:CertManagerService").get(target));
    if (step == null) return null;

    // Only a step that the dialog actually returned gets this factory's type spec, which links it
    // to the agent for InstallCertificateJobStep.
    step.setFactoryType(getType().getTypeSpec());

    return step;
  }
////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  // The icon is named by a lexicon entry rather than a standard icon path; the entry is read once,
  // when the class initialises.
  private static final BIcon icon = BIcon.make(LEX.getText("InstallCertificateStepFactory.displayIcon"));

}
