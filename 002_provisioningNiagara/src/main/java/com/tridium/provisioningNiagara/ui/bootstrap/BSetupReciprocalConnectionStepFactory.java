package com.tridium.provisioningNiagara.ui.bootstrap;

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
 * BSetupReciprocalConnectionStepFactory makes the step its dialog configures, for each station.
 */
public class BSetupReciprocalConnectionStepFactory
  extends BStationStepFactory
{
  public static final BSetupReciprocalConnectionStepFactory INSTANCE = new BSetupReciprocalConnectionStepFactory();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetupReciprocalConnectionStepFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BSetupReciprocalConnectionStepFactory() {}

  public String getDescription(Context cx)
  {
    return lex.getText("SetupReciprocalConnectionStepFactory.description");
  }

  /**
   * Show the dialog; return its step tagged with this factory's type, or null on cancel.
   */
  public BJobStep makeStep(BWidget owner, BBatchJob job, BObject target, BObject source, Context cx)
    throws Exception
  {
    BJobStep step = BSetupReciprocalConnectionStepDialog.show(owner);
    if (step != null) step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("link.png");
}
