/*
 * Provides a station step factory that makes provisioning backup steps, with a lexicon description
 * and a backup icon. A shared instance is exposed, and each step it makes records this factory's
 * type spec.
 */
package com.tridium.provisioningNiagara.ui.backup;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BProvisioningBackupFactory extends BStationStepFactory
{

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected BProvisioningBackupFactory() 
  {
    super();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Returns the description of this class.
   */
  public String getDescription(Context cx)
  {
    // lex is not declared here, so it comes from the superclass; the text is read from the
    // ProvisioningBackupFactory.description key.
    return lex.getText("ProvisioningBackupFactory.description");
  }

////////////////////////////////////////////////////////////////
// Job
////////////////////////////////////////////////////////////////

  /**
   * Return a new backup step tagged with this factory's type.
   */
  public BJobStep makeStep(BWidget parent,
                           BBatchJob job,
                           BObject context,
                           BObject action,
                           Context cx)
    throws Exception
  {
    // Every parameter is ignored, and each call makes a fresh step with default settings.
    BProvisioningBackupStep step = new BProvisioningBackupStep();
    // The step stores this factory's type spec, not a reference to the factory object.
    step.setFactoryType(getType().getTypeSpec());
    return step;
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("backup.png");

  /**
   * The constructor is protected, so code outside the package and its subclasses must use this
   * shared instance.
   */
  public static final BProvisioningBackupFactory INSTANCE = new BProvisioningBackupFactory();
  public static final Type TYPE = Sys.loadType(BProvisioningBackupFactory.class);

}
