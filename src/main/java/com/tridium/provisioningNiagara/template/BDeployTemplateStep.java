package com.tridium.provisioningNiagara.template;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.template.ui.BulkDeployUtil.DeployedRoot;
import com.tridium.template.ui.BulkDeployUtil.DeployedWorksheet;
import com.tridium.util.TimeFormat;

import java.util.HashMap;
import java.util.List;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This job step deploys the templates of a bulk deploy worksheet (.xls) to the station:
 * each worksheet row aimed at the station becomes an instance of the worksheet's template
 * under the row's parent slot path, with the row's name, display name and position.
 */
@NiagaraType
@NiagaraProperty(
  name = "excelFileOrd",
  type = "BOrd",
  defaultValue = "BOrd.DEFAULT"
)
public class BDeployTemplateStep
  extends BDeviceJobStep
{
/*-
class BDeployTemplateStep
{
properties
  excelFileOrd : BOrd
    default {[ BOrd.DEFAULT ]}
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "excelFileOrd"

  /**
   * Slot for the {@code excelFileOrd} property.
   * @see #getExcelFileOrd
   * @see #setExcelFileOrd
   */
  public static final Property excelFileOrd = newProperty(0, BOrd.DEFAULT, null);

  /**
   * Get the {@code excelFileOrd} property.
   * @see #excelFileOrd
   */
  public BOrd getExcelFileOrd() { return (BOrd)get(excelFileOrd); }

  /**
   * Set the {@code excelFileOrd} property.
   * @see #excelFileOrd
   */
  public void setExcelFileOrd(BOrd v) { set(excelFileOrd, v, null); }

  //endregion Property "excelFileOrd"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeployTemplateStep.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Default ctor.
   */
  public BDeployTemplateStep()
  {
  }

  /**
   * Construct with the bulk deploy worksheet.
   */
  public BDeployTemplateStep(BIFile excelFile)
  {
    // The ord is stored rather than the file, so the worksheet is only resolved when the step
    // runs.
    setExcelFileOrd(excelFile.getOrdInSession());
  }

  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    BNiagaraStation station = (BNiagaraStation)device;
    checkCanceled(station);

    // This is captured before resolution so both the failure and the success messages can name the
    // worksheet.
    String ord = getExcelFileOrd().encodeToString();
    BObject excelFile = null;
    try { excelFile = getExcelFileOrd().isNull() ? null : getExcelFileOrd().resolve().get(); }
    catch (UnresolvedException e) { } // a missing worksheet fails the step below
    // This covers a null ord, an unresolvable ord and a target that is not a file, all failing
    // with the same excelFileError.
    if (!(excelFile instanceof BIFile))
    {
      details.failed("provisioningNiagara", "DeployTemplateStep.excelFileError", new String[] { ord });
      details.complete(BJobState.failed);
      return;
    }

    ProvisioningBulkDeployUtil bulkDeployUtil = new ProvisioningBulkDeployUtil();
    List<DeployedWorksheet> worksheets = bulkDeployUtil.loadExcelFileWorksheets((BIFile)excelFile);

    // The start time in the name keeps this run's interest apart from others, and the same name is
    // needed to disengage it.
    String interestName = "deployTemplateStep" + TimeFormat.format(details.getStartTime(), BUpgradeTemplateStep.TIMESTAMP_FORMAT);
    BFoxProxySession session = BProvisioningNiagaraNetworkExt.getFoxProxySession(station);
    int deployed = 0;

    try
    {
      // The session stays engaged across all installs, and the finally block disengages it on
      // early return or exception too.
      session.engageNoRetry(interestName);

      for (DeployedWorksheet worksheet : worksheets)
      {
        for (DeployedRoot root : worksheet.roots)
        {
          // Rows for other stations are skipped before the cancel check, so only matching rows can
          // cancel the step.
          if (!root.stationName.equals(station.getStationName())) continue;
          checkCanceled(station);

          // Each root gets a fresh map, so no install state is shared between roots; only non-null
          // results are counted.
          if (bulkDeployUtil.installTemplateToStation(worksheet, root, session, details, new HashMap<>()) != null) deployed++;
          // The step stops at the first failed install and reports no success message.
          if (details.getState() == BJobState.failed) return;
        }
      }
    }
    finally
    {
      session.disengage(interestName);
    }

    details.message("provisioningNiagara", "DeployTemplateStep.deployedDetails",
                    new String[] { String.valueOf(deployed), ord });
    // The step succeeds even when no row matched the station and deployed is 0.
    details.success();
  }

  @Override
  public BIcon getIcon() { return icon; }

  @Override
  public String toString(Context cx)
  {
    return lex.getText("DeployTemplateStep.display", new Object[] { getExcelFileOrd().encodeToString() });
  }

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private static final BIcon icon = BIcon.std("files/ntpl.png");
}
