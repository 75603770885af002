/*
 * A single shared factory for upgrade steps. makeStep ignores the parent, job, target and
 * parameters, creates a new BUpgradeOutOfDateStep and stamps it with this factory's type spec. The
 * description and icon come from the module lexicon and a standard icon.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.provisioningNiagara.software.BUpgradeOutOfDateStep;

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
 * Factory for creating steps for upgrades to a Provisioning Batch Job
 */
public class BUpgradeOutOfDateFactory extends BStationStepFactory
{
  /**
   * The shared instance; the constructor is protected.
   */
  public final static BUpgradeOutOfDateFactory INSTANCE = new BUpgradeOutOfDateFactory();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BUpgradeOutOfDateFactory.class);    

  private static final BIcon icon = BIcon.std("backup.png");

  // Protected constructor limits outside instantiation:
  
  protected BUpgradeOutOfDateFactory() {}
    
  public String getDescription(Context cx)
  {
    // Looks up the text by its lexicon key.
    return lex.getText("UpgradeOutOfDateFactory.description");
  }
  
  @Override
  public BJobStep makeStep(BWidget parent, BBatchJob job, BObject target, BObject params, Context cx)
    throws Exception
  {
    BJobStep step = new BUpgradeOutOfDateStep();
    // Records on the step which factory type created it.
    step.setFactoryType(getType().getTypeSpec());
    return step;
  }
  
  @Override
  public BIcon getIcon() { return icon; }
}
