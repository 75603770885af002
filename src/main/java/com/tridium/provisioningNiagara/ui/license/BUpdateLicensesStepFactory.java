/*
 * Provides the initial step that updates licenses in a batch job. INSTANCE is a singleton, and the
 * constructor is protected. makeStep ignores the owner, job, target, source and context it is
 * given. It creates a new BUpdateLicensesJobStep and stamps it with this factory's type spec, so
 * the step records which factory made it. The description text comes from the lexicon, and the
 * icon is the standard doc.png.
 */
package com.tridium.provisioningNiagara.ui.license;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.provisioningNiagara.license.BUpdateLicensesJobStep;
import javax.baja.provisioningNiagara.ui.BInitialStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BUpdateLicensesStepFactory
    extends BInitialStepFactory
{
  /** Singleton instance */
  public final static BUpdateLicensesStepFactory INSTANCE =
      new BUpdateLicensesStepFactory();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BUpdateLicensesStepFactory.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BUpdateLicensesStepFactory()
  {
  }

////////////////////////////////////////////////////////////////
// Virtuals
////////////////////////////////////////////////////////////////

  /**
   * Get the step description.
   */
  public String getDescription(Context cx)
  {
    // The description is looked up by key in the lexicon on each call, and the context is not
    // used.
    return lex.getText("UpdateLicensesStepFactory.description");
  }

  /**
   * Make the update licenses job step, tagged with this factory's type.
   */
  public BJobStep makeStep(BWidget           owner,
                           BBatchJob         currentBatchJob,
                           BObject           jobTarget,
                           BObject           source,
                           Context           cx)
      throws Exception
  {
    BUpdateLicensesJobStep result = new BUpdateLicensesJobStep();
    // The step records this factory's type spec as its factory type.
    result.setFactoryType(getType().getTypeSpec());
    return result;
  }

  /** Get the icon. */
  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("doc.png");
}
