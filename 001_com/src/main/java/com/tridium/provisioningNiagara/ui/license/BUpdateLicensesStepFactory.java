/*
 * Supplies a shared initial step factory that produces update-licenses job steps for a batch job.
 * makeStep ignores its widget, job, editable and extension arguments, builds a fresh
 * BUpdateLicensesJobStep and records this factory's type spec on it. The description text is read
 * from a lexicon key and the icon is a standard document icon. The constructor is protected, so
 * the INSTANCE constant is the normal way to obtain a factory.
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

/**
 * UpdateLicensesStepFactory is a BInitialStepFactory implementation
 * that is responsible for creating a BUpdateLicensesJobStep.
 */

public class BUpdateLicensesStepFactory extends BInitialStepFactory {
	/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    //////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////

  public static final BUpdateLicensesStepFactory INSTANCE = new BUpdateLicensesStepFactory();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpdateLicensesStepFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

	protected BUpdateLicensesStepFactory() {
	}
	
	public String getDescription(Context cx) {
		return lex.getText("UpdateLicensesStepFactory.description");
	}

	@Override
	public BJobStep makeStep(BWidget parent, BBatchJob job, BObject editable, BObject parentProvisioningNiagaraExt, Context cx) throws Exception {
		BUpdateLicensesJobStep step = new BUpdateLicensesJobStep();
		step.setFactoryType(getType().getTypeSpec());
		return step;
	}    

	@Override
	public BIcon getIcon() {
		return icon;
	}

	// Private members
	private static final BIcon icon = BIcon.std("doc.png");
}
