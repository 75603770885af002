/*
 * Upgrades a station's existing instances of one template as a step in a batch device job. doRun
 * resolves templateFileOrd to an ntpl file and finds the cached template with the same UID and
 * vendor through ProvisionTemplateManager. It then has the station's BTemplateStationExt compare
 * that station's instances against the cached file's ord. Each entry whose value is a BVersion is
 * taken as an escaped slot path and passed to ProvisioningBulkDeployUtil.upgradeTemplateInstance,
 * all inside one engaged Fox proxy session. Every lookup failure marks the step details failed and
 * returns before the session is engaged.
 */
package com.tridium.provisioningNiagara.template;

import com.tridium.install.BVersion;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.template.file.BNtplFile;
import com.tridium.template.file.TemplateManager;
import com.tridium.util.TimeFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This job step upgrades the station's instances of the specified template.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "templateFileOrd",
  type = "BOrd",
  defaultValue = "BOrd.DEFAULT"
)

public class BUpgradeTemplateStep extends BDeviceJobStep
{
/*-
 class BUpgradeTemplateStep
{
properties
  templateFileOrd : BOrd
		default {[ BOrd.DEFAULT ]}
}
-*/

////////////////////////////////////////////////////////////////////////////////////////////////////////
//region Property "templateFileOrd"
////////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code templateFileOrd} property.
   * @see #getTemplateFileOrd
   * @see #setTemplateFileOrd
   */
  public static final Property templateFileOrd = newProperty(0, BOrd.DEFAULT, null);

  /**
   * Get the {@code templateFileOrd} property.
   * @see #templateFileOrd
   */
  public BOrd getTemplateFileOrd() { return (BOrd)get(templateFileOrd); }

  /**
   * Set the {@code templateFileOrd} property.
   * @see #templateFileOrd
   */

  public void setTemplateFileOrd(BOrd v) { set(templateFileOrd, v, null); }

//endregion Property "templateFileOrd"

////////////////////////////////////////////////////////////////////////////////////////////////////////
//region Type
////////////////////////////////////////////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BUpgradeTemplateStep.class);

//endregion Type

////////////////////////////////////////////////////////////////////////////////////////////////////////
//region Constructors
////////////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * Default ctor.
 */
public BUpgradeTemplateStep()
{
}
/**
 * Construct with the template file.
 */
public BUpgradeTemplateStep(BIFile srcFile)
{
  // Stores the file's ord in session form, which doRun later resolves back into the template file.
  setTemplateFileOrd(srcFile.getOrdInSession());
}

//endregion Constructors

  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp opIn)
    throws Exception
  {
    BNiagaraStation station = (BNiagaraStation) device;
    // Checks for cancellation before any template lookup or session work begins.
    checkCanceled(station);

    final ProvisionTemplateManager tmInstance = new ProvisionTemplateManager();
    BNtplFile templateFile = null;

    // A null ord or the default ord skips all work and goes to the else branch, which fails the
    // step with templateOrdNull.
    if( (getTemplateFileOrd() != null) && (getTemplateFileOrd() != BOrd.DEFAULT) )
    {
      log.log(PROVISION_LOG_LEVEL, "Locate template file at " + getTemplateFileOrd().encodeToString());
      // A null result and an object that is not a BNtplFile fail with different lexicon keys, so
      // the job log tells a bad ord apart from a wrong file type.
      BObject templateObject = getTemplateFileOrd().resolve().get();
      if( templateObject == null )
      {
        details.failed("provisioningNiagara", "UpgradeTemplateStep.templateOrdError", new String[] { getTemplateFileOrd().encodeToString() });
        details.complete(BJobState.failed);
        return;
      }
      else if( !(templateObject instanceof BNtplFile) )
      {
        details.failed("provisioningNiagara", "UpgradeTemplateStep.templateFileError", new String[] { getTemplateFileOrd().encodeToString() });
        details.complete(BJobState.failed);
        return;
      }
      templateFile = (BNtplFile)templateObject;

      // The cache lookup goes by the file's UID and vendor rather than by its ord. The cached
      // copy's ord and version, not the resolved file's, drive the compare and the upgrade.
      TemplateManager.TemplateInfo cachedTemplateInfo  = tmInstance.getTemplate(templateFile.getUid(), templateFile.getVendor());

      log.log(PROVISION_LOG_LEVEL, "Template file version " + templateFile.getVersion() + " and vendor " + templateFile.getVendor());

      if( cachedTemplateInfo == null )
      {
        details.failed("provisioningNiagara", "UpgradeTemplateStep.templateInfoError", new String[] { templateFile.getTitle() });
        details.complete(BJobState.failed);
        return;
      }

      cachedTemplateInfo.getName();
      String cachedTemplateVersion = cachedTemplateInfo.getVersion();
      cachedTemplateInfo.getUid();
      BOrd   cachedTemplateOrd     = cachedTemplateInfo.getNtpFileOrd();

      // Check whether there are template instances which need to be upgraded
      BTemplateStationExt templateExt = (BTemplateStationExt)station.getMixIn(BTemplateStationExt.TYPE);
      // A null or empty comparison result is reported as a version error that names the cached
      // version.
      BVector compareResult = templateExt.compare(cachedTemplateOrd);

      if( (compareResult == null) || (compareResult.getPropertiesArray().length <= 0) )
      {
        details.failed("provisioningNiagara", "UpgradeTemplateStep.templateVersionError",
                       new String[] { templateFile.getTitle(), cachedTemplateVersion });
        details.complete(BJobState.failed);
        return;
      }

      Property[] propertiesArray  = compareResult.getPropertiesArray();

      // Appends the step start time, formatted by TIMESTAMP_FORMAT, so the same name engages and
      // then disengages this session interest.
      String interestName = "deployTemplateStep" + TimeFormat.format(details.getStartTime(), TIMESTAMP_FORMAT);

      BFoxProxySession session = BProvisioningNiagaraNetworkExt.getFoxProxySession(station);

      ProvisioningBulkDeployUtil bulkDeployUtil = new ProvisioningBulkDeployUtil();

      try
      {
        // The finally block disengages this interest even if an upgrade throws partway through the
        // loop.
        session.engageNoRetry(interestName);

        for( int i = 0; i < propertiesArray.length; i++ )
        {
          final Property property = propertiesArray[i];
          String slotPath = property.getName();
          BValue bValue = compareResult.get(property);

          // Only BVersion-valued entries are upgraded and others are skipped. The property name is
          // an escaped slot path, so it is unescaped before it is shown or used.
          if( bValue instanceof BVersion )
          {
            details.message("provisioningNiagara", "UpgradeTemplateStep.upgradeInitiateDetails",
              new String[]{ templateFile.getTitle(), SlotPath.unescape(slotPath) });

            // Failures inside this call are recorded on details and do not end the loop, so the
            // remaining instances are still tried.
            bulkDeployUtil.upgradeTemplateInstance(cachedTemplateInfo, SlotPath.unescape(slotPath), session, details);
          }
        }
      }
      finally
      {
        session.disengage( interestName );
      }
    }
    else
    {
      details.failed("provisioningNiagara", "UpgradeTemplateStep.templateOrdNull");
      details.complete(BJobState.failed);
      return;
    }

    // Reached once the loop finishes, whatever individual upgrades recorded on details.
    details.success();
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  @Override
  public String toString(Context cx)
  {
    // Shows the encoded template ord through the provisioningNiagara lexicon entry.
    return lex.getText("UpgradeTemplateFactory.display", new Object[] { getTemplateFileOrd().encodeToString() });
  }

  /**
   * The timestamp uses the YYYYMMDD_HHmmss pattern with date, time, seconds and milliseconds all
   * switched on.
   */
  public static final BFacets TIMESTAMP_FORMAT = BFacets.make(
      new String[]{"timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds"},
      new BIDataValue[]{
          BString.make("YYYYMMDD_HHmmss"),
          BBoolean.TRUE,
          BBoolean.TRUE,
          BBoolean.TRUE,
          BBoolean.TRUE
      }
  );


  /**
   * Instance-level log level for this step's diagnostic messages, all logged at FINE.
   */
  Level PROVISION_LOG_LEVEL = Level.FINE;

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private static final BIcon icon = BIcon.std("files/ntpl.png");
  public static final Logger log = Logger.getLogger("provisioningNiagara");
}
