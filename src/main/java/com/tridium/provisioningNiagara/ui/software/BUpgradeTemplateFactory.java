/*
 * Factory for the template-upgrade step. It takes a template file either from the source, when
 * that is already a file, or from a file chooser opened on the target's template cache. It then
 * wraps that file in a new BUpgradeTemplateStep stamped with this factory's type.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioningNiagara.template.BUpgradeTemplateStep;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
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
 * BUpgradeTemplateFactory is a BJobStepFactory which creates BUpgradeTemplateSteps.
 *
 */
@NiagaraType(
    agent = @AgentOn(types = { "provisioningNiagara:UpgradeTemplateStep" })
)
@NiagaraSingleton
public class BUpgradeTemplateFactory
  extends BStationStepFactory
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BUpgradeTemplateFactory INSTANCE = new BUpgradeTemplateFactory();

////////////////////////////////////////////////////////////////
// Auto-generated methods
////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> for this type of object
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpgradeTemplateFactory.class);
////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  /**
   * Return a brief textual description for this kind of job step.
   */
  public String getDescription(Context cx) { return LEX.getText("UpgradeTemplateFactory.description"); }

  /**
   * Return a suitable instance of BUpgradeTemplateStep
   */
  public BJobStep makeStep(BWidget widget, BBatchJob job, BObject target, BObject source, Context cx)
      throws Exception
  {
    BIFile file;
    // A source that is already a file skips the chooser entirely.
    if (source instanceof BIFile) {
      file = (BIFile) source;
    }
    else
    {
      // Only .ntpl files pass this filter, and the same filter is given to the chooser twice.
      IFileFilter ntplFilter = new ExtFileFilter("Template Files", new String[]{"ntpl"});

      BIFile dir;
      // Browsing starts in the templateCache folder of the target's file space. If that ord does
      // not resolve, the file space root is used instead; any other failure propagates.
      try { dir = (BIFile)BOrd.make("file:^templateCache").get(target); }
      catch (UnresolvedException e) { dir = (BIFile)BOrd.make("file:^").get(target); } // no template copied yet

      // The title and message come from the lexicon, and the chooser opens on the folder picked
      // above.
      file = BFileChooserDialog.chooseFile(
        widget,
        null,
        LEX.getText("UpgradeTemplateFactory.dlgTitle"),
        LEX.getText("UpgradeTemplateFactory.dlgMessage"),
        dir,
        ntplFilter, ntplFilter, null
      );
    }

    // Null can arrive here only from the chooser, because a file source is never null; in that
    // case no step is made.
    if (file == null) return null;

    // The step is built around the chosen file and tagged with this factory's type spec before it
    // is returned.
    final BUpgradeTemplateStep step = new BUpgradeTemplateStep(file);
    step.setFactoryType(getType().getTypeSpec());

    return step;
  }
////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  // Uses the standard icon for ntpl files, loaded once.
  private static final BIcon icon = BIcon.std("files/ntpl.png");

}
