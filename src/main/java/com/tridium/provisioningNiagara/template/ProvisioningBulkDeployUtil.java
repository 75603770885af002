/*
 * Extends BulkDeployUtil with remote-station work for provisioning steps: installing a template
 * from a deployment worksheet under a parent component, and upgrading an existing template
 * instance. Both paths resolve a component through the Fox proxy session and require it to be
 * mounted. They lease it, then copy the template's ntpl file to the station with updateNtplFile
 * before the install or upgrade. Failures are written to BDeviceStepDetails and signalled by a
 * null or early return, so callers must check results. Upgrades run through the station's template
 * Fox channel, whose progress messages are copied into the step details.
 */
package com.tridium.provisioningNiagara.template;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BVersion;
import com.tridium.template.BTemplateChannel;
import com.tridium.template.file.BNtplFile;
import com.tridium.template.file.TemplateManager;
import com.tridium.template.ui.BulkDeployUtil;
import com.tridium.template.ui.file.BWbDeployableNtplFile;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

public class ProvisioningBulkDeployUtil extends BulkDeployUtil
{

  protected List<DeployedWorksheet> loadExcelFileWorksheets(BIFile excelFile)
  {
    // Delegates to the inherited loadDeployedWorksheets with no extra filtering.
    return( loadDeployedWorksheets(excelFile) );
  }

  protected BComponent installTemplateToStation(final DeployedWorksheet deployedWorksheet, final DeployedRoot deployedRoot,
                                      final BFoxProxySession session, final BDeviceStepDetails stepDetails,
                                                final Map<String,BFormat> componentDisplayNames)
  {
    String installInitMessage = provLex.getText("DeployTemplateStep.installTemplateFileDetails",
      new String[]{deployedWorksheet.templateType, deployedWorksheet.title, deployedWorksheet.version,
                   deployedRoot.deployName, deployedRoot.parentComponentSlotPath} );
    log.log(PROVISION_LOG_LEVEL, installInitMessage  );
    stepDetails.message( installInitMessage );
    // A null result has already been reported as failed on stepDetails, so this method only
    // returns.
    final BComponent rootComponent = resolveRemoteDeployComponent(deployedRoot, session, stepDetails);

    if (rootComponent == null)
    {
      return null;
    }

    // Leases the parent to depth 2 so its children are present on the proxy before getNavChild
    // looks for an existing child.
    rootComponent.lease(2);

    final BINavNode templateObject = rootComponent.getNavChild( deployedRoot.deployName );

    // An existing child named deployName skips the install with only a message. Like a failure, it
    // returns null, but stepDetails is not marked failed.
    if (templateObject != null )
    {
      stepDetails.message( "provisioningNiagara", "DeployTemplateStep.skipTemplateComponentDetails",
        new String[]{ deployedRoot.parentComponentSlotPath, deployedRoot.deployName, deployedWorksheet.title });

      return(null); // Templates are installed once only.
    }

    log.log(PROVISION_LOG_LEVEL,"Root component ord: " + rootComponent.getAbsoluteOrd());

    // Looks up the cached template by the worksheet's UID and vendor, then copies it to the
    // station.
    final BNtplFile ntplFile = copyTemplateToNetworkStation(deployedWorksheet, rootComponent, stepDetails);

    if ( ntplFile == null )
    {
      stepDetails.failed( "template", "bulkDeploy.excelImport.templateFileCopyError",
                           new String[]{ deployedWorksheet.title } );
      stepDetails.complete( BJobState.failed );
      return null;
    }

    // Copying template file is done. Time to deploy template to station.
    final BWbDeployableNtplFile deployableNtplFile = (BWbDeployableNtplFile) ntplFile;

    // Only the first map of the returned list is read, as missing modules keyed by name. For
    // example, keys a and b build the text "\n Module: a Module: b".
    final List<Map<String, BVersion>> missingDependencies =
      deployableNtplFile.checkRemoteModuleDependencies(rootComponent, deployedWorksheet.title);

    final Map<String, BVersion> missingElements = missingDependencies.get(0);

    if( (missingElements != null) && (missingElements.keySet().size() > 0) )
    {
      final StringBuilder modules = new StringBuilder("\n");

      for (final String key : missingElements.keySet())
      {
        modules.append(" Module: ").append(key);
      }

      stepDetails.failed( "provisioningNiagara", "DeployTemplateStep.dependencyError",
        new String[]{deployedWorksheet.title, modules.toString()} );
      stepDetails.complete( BJobState.failed );

      return null;
    }

    stepDetails.message( "provisioningNiagara", "DeployTemplateStep.installTemplateComponentDetails",
                         new String[] { deployedWorksheet.title } );

    // The inherited overload does the actual install under rootComponent.
    BComponent deployedTemplateComponent = installTemplateToStation(deployedWorksheet, deployedRoot,
                                               rootComponent, ntplFile, componentDisplayNames);

    if ( deployedTemplateComponent == null )
    {
      stepDetails.failed( "template", "bulkDeploy.excelImport.templateNotResolvedError",
                           new String[]{ deployedRoot.parentComponentSlotPath, deployedWorksheet.title } );
      stepDetails.complete(BJobState.failed);

      return null;
    }

    // Display name on template root component
    if (deployedRoot.displayName != null && !deployedRoot.displayName.isEmpty())
    {
      // Sets the display name on the parent's slot named deployName, which is the installed
      // template's slot, not on the parent itself.
      rootComponent.setDisplayName(rootComponent.getProperty(deployedRoot.deployName),
        BFormat.make(deployedRoot.displayName), Context.NULL);
    }

    // Position
    setComponentPosition(deployedTemplateComponent, deployedRoot.position);

    return( deployedTemplateComponent );
  }

  protected void upgradeTemplateInstance(TemplateManager.TemplateInfo templateInfo, String deployedSlotPath,
                                         BFoxProxySession session, BDeviceStepDetails stepDetails)
  {
    BOrd sessionOrd = session.getAbsoluteOrd();
    // deployedSlotPath is appended unchanged after station:|. No slot:/ prefix is added, unlike
    // the worksheet path in the resolver below.
    BOrd deployedRootOrd = BOrd.make(sessionOrd, "station:|" + deployedSlotPath);

    final BComponent deployedRootComponent = resolveRemoteDeployComponent(deployedSlotPath, deployedRootOrd, stepDetails);

    if (deployedRootComponent == null)
    {
      return;
    }

    deployedRootComponent.lease(2);

    // The cached template file must reach the station before the template channel is asked to
    // upgrade.
    if (copyTemplateToNetworkStation(templateInfo, deployedRootComponent, stepDetails) == null)
    {
      stepDetails.failed( "template", "bulkDeploy.excelImport.templateFileCopyError",
                           new String[]{ templateInfo.getName() } );
      stepDetails.complete( BJobState.failed );
      return;
    }

    BFoxSession foxSession = (BFoxSession) session;
    // Assumes the proxy session is a BFoxSession and fetches its "template" channel by name and
    // type.
    BTemplateChannel templateChannel = (BTemplateChannel)foxSession.getConnection().getChannels().get("template", BTemplateChannel.TYPE);

    try
    {
      String[] jobProgress = templateChannel.upgradeTemplate( deployedSlotPath );

      for( String message : jobProgress )
      {
        stepDetails.message( message );
        // Success is set only when a message contains "Job complete". Otherwise this method sets
        // neither success nor failure.
        if (message.contains("Job complete"))
        {
          stepDetails.success();
        }
      }
    }
    catch (Exception e)
    {
      // Any exception from the channel call is logged at WARNING and fails the step, naming the
      // template and slot path.
      log.log(Level.WARNING, "Provisioning template upgrade exception", e);
      stepDetails.failed( "provisioningNiagara", "UpgradeTemplateStep.upgradeError",
                           new String[]{ templateInfo.getName(), deployedSlotPath } );
      stepDetails.complete( BJobState.failed );
    }

    return;
  }

  private BComponent resolveRemoteDeployComponent(DeployedRoot deployedRoot, BFoxProxySession session, BDeviceStepDetails stepDetails)
  {
    BOrd sessionOrd = session.getAbsoluteOrd();
    BOrd deployRootOrd = BOrd.make(sessionOrd, "station:|slot:/" + deployedRoot.parentComponentSlotPath);

    log.log(IMPORT_LOG_LEVEL,"deployRootOrd = " + deployRootOrd);
    try
    {
      // Used only as a probe, since UnresolvedException means the path did not resolve.
      deployRootOrd.get();
    }
    catch( UnresolvedException e )
    {
      // Walks the path one name at a time from the station root with getNextChild and fails at the
      // first missing element. If the walk succeeds, the code falls through and resolves the same
      // ord again.
      BComponent stationRoot = BOrd.make(sessionOrd, "station:|slot:/").get().asComponent();

      // Splits the parent path into names. For example, "Drivers/Net" yields Drivers and then Net.
      SlotPath deployRootSlotPath = new SlotPath("slot", deployedRoot.parentComponentSlotPath);
      final String[] slotPathElements = deployRootSlotPath.getNames();

      BComponent nextComponent = stationRoot;

      for (final String element : slotPathElements)
      {
        nextComponent = getNextChild(nextComponent, element );

        if ( nextComponent == null )
        {
          stepDetails.failed( "template", "bulkDeploy.excelImport.rootTargetError",
            new String[]{ deployedRoot.parentComponentSlotPath } );
          stepDetails.complete( BJobState.failed );

          return null;
        }
      }
    }

    return( resolveRemoteDeployComponent( deployedRoot.parentComponentSlotPath, deployRootOrd, stepDetails ) );
  }

  private BComponent resolveRemoteDeployComponent(String componentName, BOrd componentOrd, BDeviceStepDetails stepDetails)
  {
    // asComponent can yield null for a non-component target, and that case is reported with
    // rootTargetError.
    final BComponent deployRootComponent = componentOrd.get().asComponent();

    if (deployRootComponent == null)
    {
      stepDetails.failed("template", "bulkDeploy.excelImport.rootTargetError", new String[]{componentName});
      stepDetails.complete(BJobState.failed);

      return null;
    }

    log.log(IMPORT_LOG_LEVEL,"deployRootComponent = " + deployRootComponent.getAbsoluteOrd());

    stepDetails.message( "provisioningNiagara", "DeployTemplateStep.resolveRemoteComponentDetails",
                         new String[]{ deployRootComponent.getAbsoluteOrd().toString() } );

    // Check whether deploy root target is mounted
    if (!deployRootComponent.isMounted())
    {
      stepDetails.failed("template", "bulkDeploy.excelImport.notMountedError", new String[]{componentName});
      stepDetails.complete(BJobState.failed);

      return null;
    }

    return(deployRootComponent);
  }

  private BNtplFile copyTemplateToNetworkStation(DeployedWorksheet worksheet, BComponent deployRootComponent, BDeviceStepDetails stepDetails)
  {
    final ProvisionTemplateManager tmInstance = new ProvisionTemplateManager();

    log.log(IMPORT_LOG_LEVEL, "Locate template file for UID" + worksheet.uid + " and vendor " + worksheet.vendor );

    // A null result means no cached template matches the worksheet's UID and vendor.
    final TemplateManager.TemplateInfo deployTemplateInfo  = tmInstance.getTemplate(worksheet.uid, worksheet.vendor);

    if (deployTemplateInfo == null)
    {
      stepDetails.failed("template", "bulkDeploy.excelImport.templateFileNotFound", new String[]{worksheet.title});
      stepDetails.complete(BJobState.failed);

      return null;
    }

    return( copyTemplateToNetworkStation( deployTemplateInfo, deployRootComponent, stepDetails ) );
  }

  private BNtplFile copyTemplateToNetworkStation(TemplateManager.TemplateInfo deployTemplateInfo, BComponent deployRootComponent, BDeviceStepDetails stepDetails)
  {
    BNtplFile ntplFile = deployTemplateInfo.getNtplFile();
    BWbDeployableNtplFile deployableNtplFile;

    // Reuses the file if it is already deployable and wraps it with make otherwise.
    if (ntplFile instanceof BWbDeployableNtplFile)
    {
      deployableNtplFile = (BWbDeployableNtplFile)ntplFile;
    }
    else
    {
      deployableNtplFile = BWbDeployableNtplFile.make(ntplFile);
    }

    stepDetails.message("provisioningNiagara", "DeployTemplateStep.copyTemplateFileDetails",
                        new String[]{ deployableNtplFile.getFileName() });

    // Passes the deploy root component as both target arguments. A false result becomes a null
    // return, which callers treat as a copy failure.
    final boolean updateCmdWasSuccessful = updateNtplFile(deployRootComponent, deployableNtplFile, deployRootComponent);

    return( (updateCmdWasSuccessful)?deployableNtplFile:null );
  }

  /**
   * Protected so subclasses can change the level of the provisioning log messages.
   */
  protected Level PROVISION_LOG_LEVEL = Level.FINE;
  /**
   * Lexicon for this module's messages, which is separate from the "template" keys passed by
   * module name.
   */
  public static Lexicon provLex = Lexicon.make("provisioningNiagara");
}
