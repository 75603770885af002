/*
 * Provides the single factory that job-building views use to create SetupReciprocalConnectionStep
 * jobs. makeStep opens a dialog to configure the step, stamps the step with this factory's type
 * spec and hands it back, or returns null when the user cancels. The description comes from the
 * module lexicon and the icon is a standard link image. The factory is registered as an agent on
 * the step type, so the UI finds it from that type.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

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
 * BSetupReciprocalConnectionStepFactory is a BJobStepFactory which creates BSetupReciprocalConnectionSteps.
 *
 */
@NiagaraType(
    agent = @AgentOn(types = { "provisioningNiagara:SetupReciprocalConnectionStep" })
)
@NiagaraSingleton
public class BSetupReciprocalConnectionStepFactory
  extends BStationStepFactory
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BSetupReciprocalConnectionStepFactory INSTANCE = new BSetupReciprocalConnectionStepFactory();

////////////////////////////////////////////////////////////////
// Auto-generated methods
////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> for this type of object
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetupReciprocalConnectionStepFactory.class);
////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  /**
   * Return a brief textual description for this kind of job step.
   */
  public String getDescription(Context cx) { return LEX.getText("SetupReciprocalConnectionStepFactory.description"); }

  /**
   * Return the BSetupReciprocalConnectionStep configured in a BSetupReciprocalConnectionStepDialog, or null on cancel.
   */
  public BJobStep makeStep(BWidget widget, BBatchJob job, BObject target, BObject source, Context cx)
      throws Exception
  {
    // The dialog returns a fully configured step, or null if the user cancels it.
    BJobStep step = BSetupReciprocalConnectionStepDialog.show(widget);
    // Returning null tells the caller that no step was made, so nothing is added to the job.
    if (step == null) return null;

    // Records the spec of the factory type on the step so the step carries a reference to the
    // factory that built it.
    step.setFactoryType(getType().getTypeSpec());

    return step;
  }
////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  // A standard link icon represents this kind of step in the UI.
  private static final BIcon icon = BIcon.std("link.png");

}
