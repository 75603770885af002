/*
 * Creates a provisioning job step that deploys a template read from an Excel file, and is
 * registered as the agent for DeployTemplateStep. makeStep uses the source object directly when it
 * is already a file. Otherwise it asks the user to choose an xls file, starting from the target
 * station's home directory. It then wraps the file in a BDeployTemplateStep stamped with this
 * factory's type spec.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioningNiagara.template.BDeployTemplateStep;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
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
import javax.baja.ui.file.ExtFileFilter;

/**
 * BDeployTemplateFactory is a BJobStepFactory which creates BDeployTemplateSteps.
 *
 */
@NiagaraType(
    agent = @AgentOn(types = { "provisioningNiagara:DeployTemplateStep" })
)
@NiagaraSingleton
public class BDeployTemplateFactory
  extends BStationStepFactory
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BDeployTemplateFactory INSTANCE = new BDeployTemplateFactory();

////////////////////////////////////////////////////////////////
// Auto-generated methods
////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> for this type of object
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeployTemplateFactory.class);
////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  /**
   * Return a brief textual description for this kind of job step.
   */
  public String getDescription(Context cx) { return LEX.getText("DeployTemplateFactory.description"); }

  /**
   * Return a suitable instance of BDeployTemplateStep
   */
  public BJobStep makeStep(BWidget widget, BBatchJob job, BObject target, BObject source, Context cx)
      throws Exception
  {
    BIFile file;
    if (source instanceof BIFile) {
      file = (BIFile) source;
    }
    else
    {
      // Restricts what the chooser offers to files with the xls extension; the same filter object
      // fills both filter arguments below.
      IFileFilter excelFilter = new ExtFileFilter("Excel Files", new String[]{"xls"});

      // The chooser starts at the station home directory, found by resolving the file:^ ord
      // against the target.
      file = BFileChooserDialog.chooseFile(
        widget,
        BImage.make(LEX.getText("NiagaraNetworkJobBuilder.deployTemplateDialog.icon")),
        LEX.getText("NiagaraNetworkJobBuilder.deployTemplateDialog.title"),
        LEX.getText("NiagaraNetworkJobBuilder.deployTemplateDialog.message"),
        (BIFile)BOrd.make("file:^").get(target),
        excelFilter, excelFilter, null
      );
    }

    // When no file was obtained from the source or the chooser, no step is made and the caller
    // receives null.
    if (file == null) return null;

    final BDeployTemplateStep step = new BDeployTemplateStep(file);
    // Records which factory built the step by storing this factory's type spec on it.
    step.setFactoryType(getType().getTypeSpec());

    return step;
  }
////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  // A single static icon is returned by every call to getIcon.
  private static final BIcon icon = BIcon.std("files/ntpl.png");

}
