package com.tridium.provisioningNiagara.ui.certificate;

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
 * BSignCertFactory makes the step its dialog configures, for each station.
 */
public class BSignCertFactory
  extends BStationStepFactory
{
  public static final BSignCertFactory INSTANCE = new BSignCertFactory();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSignCertFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BSignCertFactory() {}

  public String getDescription(Context cx)
  {
    return lex.getText("SignCertFactory.description");
  }

  /**
   * Show the dialog; return its step tagged with this factory's type, or null on cancel.
   */
  public BJobStep makeStep(BWidget owner, BBatchJob job, BObject target, BObject source, Context cx)
    throws Exception
  {
    BJobStep step = BSignCertDialog.show(owner);
    if (step != null) step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("certificate.png");
}
