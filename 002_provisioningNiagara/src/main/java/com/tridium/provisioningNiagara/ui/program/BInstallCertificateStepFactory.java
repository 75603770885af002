package com.tridium.provisioningNiagara.ui.program;

import com.tridium.crypto.core.io.ICoreCryptoManager;

import javax.baja.naming.BOrd;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BInstallCertificateStepFactory makes the step its dialog configures, for each station.
 */
public class BInstallCertificateStepFactory
  extends BStationStepFactory
{
  public static final BInstallCertificateStepFactory INSTANCE = new BInstallCertificateStepFactory();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertificateStepFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BInstallCertificateStepFactory() {}

  public String getDescription(Context cx)
  {
    return lex.getText("InstallCertificateStepFactory.description");
  }

  /**
   * Show the dialog; return its step tagged with this factory's type, or null on cancel.
   */
  public BJobStep makeStep(BWidget owner, BBatchJob job, BObject target, BObject source, Context cx)
    throws Exception
  {
    BJobStep step = BInstallCertificateStepDialog.show(owner, (ICoreCryptoManager)BOrd.make("service:platCrypto:CertManagerService").get(target));
    if (step != null) step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make(lex.getText("InstallCertificateStepFactory.displayIcon"));
}
