package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioningNiagara.template.BUpgradeTemplateStep;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.file.ExtFileFilter;

/**
 * BUpgradeTemplateFactory makes a BUpgradeTemplateStep for a template (.ntpl) file.
 */
public class BUpgradeTemplateFactory
  extends BStationStepFactory
{
  public static final BUpgradeTemplateFactory INSTANCE = new BUpgradeTemplateFactory();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpgradeTemplateFactory.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected BUpgradeTemplateFactory() {}

  public String getDescription(Context cx)
  {
    return lex.getText("UpgradeTemplateFactory.description");
  }

  /**
   * Return a BUpgradeTemplateStep for the given or chosen template file, or null on cancel.
   */
  public BJobStep makeStep(BWidget widget, BBatchJob job, BObject target, BObject source, Context cx)
    throws Exception
  {
    BIFile file;
    if (source instanceof BIFile)
      file = (BIFile)source;
    else
    {
      IFileFilter ntplFilter = new ExtFileFilter("Template Files", new String[] { "ntpl" });
      file = BFileChooserDialog.chooseFile(widget, null,
        lex.getText("UpgradeTemplateFactory.dlgTitle"),
        lex.getText("UpgradeTemplateFactory.dlgMessage"),
        (BIFile)BOrd.make("file:^templateCache").get(target),
        ntplFilter, ntplFilter, null);
    }
    if (file == null) return null;

    BUpgradeTemplateStep step = new BUpgradeTemplateStep(file);
    step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("files/ntpl.png");
}
