package com.tridium.provisioningNiagara.software;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.DaemonPlatformUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BFileInstallable;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nre.RunnableWithException;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonClientEncodingInfo;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.message.RefreshDaemonBinariesMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BIFile;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BHost;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.status.BStatus;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Top-level base class for job steps that directly install modules, often in combination with
 * other related steps. One instance of this class is automatically combined with others by the
 * job layer to optimize software operations during provisioning.
 */
public abstract class BAbstractSoftwareStep
  extends BDeviceJobStep
{

////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  /**
   * Return TYPE
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbstractSoftwareStep.class);

////////////////////////////////////////////////////////////////
//Api
////////////////////////////////////////////////////////////////

  /**
   * Accept combination only with other network installation steps.
   */
  public boolean canCombine(BDeviceJobStep step)
  {
    // Any software step can combine with any other, whatever its concrete subclass.
    return step instanceof BAbstractSoftwareStep;
  }

  /**
   * Accept network installation steps to combine into this one.
   */
  public void combine(BDeviceJobStep step)
  {
    // The caller is expected to have checked canCombine first; a non-software step fails the cast
    // here. The combined steps are then run inside this step's doRun instead of separately.
    combinedSteps.add((BAbstractSoftwareStep)step);
  }

  /**
   * When the parent step completes, notify any combined steps as well.
   */
  @Override
  public void deviceNetworkJobComplete(DeviceNetworkJobOp op)
  {
    super.deviceNetworkJobComplete(op);

    // Super runs first, then each combined step is notified in the order it was combined.
    for (BAbstractSoftwareStep combinedStep : combinedSteps)
      combinedStep.deviceNetworkJobComplete(op);
  }

  /**
   * When the parent step completes, notify any combined steps as well.
   */
  @Override
  public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op)
  {
    super.deviceJobStepComplete(details, op);

    for (BAbstractSoftwareStep combinedStep : combinedSteps)
      combinedStep.deviceJobStepComplete(details, op);
  }

  /**
   * Run invoked within job system.
   */
  protected void doRun(
    BBatchJobService svc,
    BDeviceStepDetails details,
    BDevice device,
    DeviceNetworkJobOp opIn)
    throws Exception
  {
    try
    {
      NiagaraNetworkJobOp op = (NiagaraNetworkJobOp)opIn;
      BNiagaraStation station = (BNiagaraStation)device;
      // Cancellation is checked before any status or session lookups.
      checkCanceled(station);

      BPlatformConnection platformConn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      BDaemonSession daemonSession = platformConn.getDaemonSession();
      BSoftwareStationExt softwareExt = (BSoftwareStationExt)station.getMixIn(BSoftwareStationExt.TYPE);

      // The checks run in a fixed order: software extension, then platform connection, then
      // session. Each one fails the step with its own message and stops without touching the
      // platform.
      if (softwareExt.isUnoperational())
      {
        details.failed("provisioningNiagara", "AbstractSoftwareStep.softwareExtUnoperational",
          new String[] { station.getDisplayName(null),
                         BFormat.getEncodedPattern(softwareExt.getStatus())
          });
        details.complete(BJobState.failed);
        return;
      }

      if (platformConn.isUnoperational())
      {
        details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnoperational",
          new String[] { station.getDisplayName(null),
                         BFormat.getEncodedPattern(platformConn.getStatus())
          });
        details.complete(BJobState.failed);
        return;
      }

      if (daemonSession == null)
      {
        details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnavailable",
          new String[] { station.getDisplayName(null) });
        details.complete(BJobState.failed);
        return;
      }

      // Setup
      Listener listener = new Listener(details);
      BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(daemonSession, listener, false);
      InstallScenario scenario = new InstallScenario(platform, listener, new String[0], new BDependency[0],
          new BInstallable[0], LocalInstallableRegistry.getInstance());

      // Update internal scenario first, then update with those of combined steps
      List<BAbstractSoftwareStep> steps = new ArrayList<BAbstractSoftwareStep>();
      // This step's own changes go into the scenario first, then the combined steps' changes in
      // the order they were combined.
      steps.add(this);
      steps.addAll(combinedSteps);

      // Items to hold pending updates from our step list
      BUpgradeOutOfDateStep upgrade = null;

      // Accumulate steps
      for (BAbstractSoftwareStep step : steps)
      {
        // Stop without committing once the job is no longer running
        if (!details.getState().isRunning()) return;
        // Cancellation is checked before each step changes the scenario.
        checkCanceled(details.getDevice());

        // Upgrade step?
        if (step instanceof BUpgradeOutOfDateStep)
          upgrade = (BUpgradeOutOfDateStep)step;

        // Normal step, update scenario
        else scenario = step.updateInstallScenario(details, listener, scenario, op);
      }
      // The job may have stopped during the last update. Returning here leaves the scenario
      // uncommitted.
      if (!details.getState().isRunning()) return;

      // Run any late upgrade step which has been deferred
      if (upgrade != null)
        scenario = upgrade.updateInstallScenario(details, listener, scenario, op);

      // Now commit with log/history updates...
      commitScenario(details, scenario, platform, platformConn, softwareExt, op);
    }
    catch(ICancelHint.CanceledException ce)
    {
      // A platform-level cancel is rethrown as a job cancel, so the job framework treats it as a
      // cancel rather than an error.
      throw new JobCancelException(ce);
    }
  }

  /**
   * Invoke subclasses to update the install scenario within this step.
   * @param details the details instance for running job step
   * @param listener listener for notifications on progress
   * @param scenario the scenario for accumulating installables
   * @param op the op for resolving hosts, ns, etc.
   * @return the modified scenario for continued updating
   * @throws Exception if required installables cannot be resolved
   */
  public abstract InstallScenario updateInstallScenario(BDeviceStepDetails details,
                                                        DaemonSessionTaskListener listener,
                                                        InstallScenario scenario,
                                                        NiagaraNetworkJobOp op)
    throws Exception;

  /**
   * Test the scenario and commit its operation on the station, then restart
   * (or reboot) device as necessary to restore any apps which were running prior.
   * Job steps requiring install may access this.
   * @param details the details instance for running job step
   * @param scenario the fully resolved module installation scenario
   * @param platform the platform to use for accessing the station
   * @param platformConn the connection for commanding apps
   * @param softwareExt the software extension container on station
   * @param op net op for station
   */
  protected final void commitScenario(BDeviceStepDetails details, InstallScenario scenario,
                                      BDaemonPlatform platform, BPlatformConnection platformConn,
                                      BSoftwareStationExt softwareExt, NiagaraNetworkJobOp op)
    throws Exception
  {
    // This listener logs to the same details as the one used while building the scenario.
    Listener listener = new Listener(details);
    //Need an up to date session, since we just checked something through the platform which could be out of date
    //We don't want to change the platform object, since that is used elsewhere in this job.
    BDaemonSession platformSession = platformConn.getDaemonSession();
    // The session is read from the connection again, not taken from the platform. If no session is
    // available at commit time, the step fails before solving.
    if (platformSession == null)
    {
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnavailable",
                     new String[] { details.getDeviceDisplayName() });
      details.complete(BJobState.failed);
      return;
    }
    // The timestamp is captured before any apps stop. It is used for the reconnect after a reboot
    // or daemon restart, unless the extra shutdown tasks below refresh it.
    String sessionTimestamp = platformSession.getHostProperties().getSessionTimestamp();

    // The scenario must be solved before unmet dependencies and the install list are read.
    scenario = scenario.solve();

    // Every unmet dependency is logged as a detail, then the step fails once. Nothing is installed
    // if even one is unmet.
    UnmeetableDependency[] unmet = scenario.getUnmeetableDependencies();
    if (unmet.length > 0)
    {
      for (UnmeetableDependency anUnmet : unmet)
        details.message("provisioningNiagara", "AbstractSoftwareStep.unmetDep.detail",
                        new String[] { anUnmet.toString(null) });
      details.failed("provisioningNiagara", "AbstractSoftwareStep.unmetDep");
      details.complete(BJobState.failed);
      return;
    }


    EncodingTestInfo encodingTestInfo = resolveEncodingInfo(details, scenario, platformSession);
    // resolveEncodingInfo has already marked the details failed and complete, so this only needs
    // to stop.
    if (!encodingTestInfo.isEncodingCheckOK)
    {
      return;
    }
    Optional<Consumer<FileTransferMessage>> messageInitializer = updateMessageInitializer(encodingTestInfo.encodingInfo, platformSession);

    for (String aToUninstall : scenario.getModulesToUninstall())
    {
      details.message("provisioningNiagara", "AbstractSoftwareStep.uninstalling", aToUninstall);
    }

    // The processing flags are read once. Bit 2 may be added below, and later decisions read this
    // local copy.
    long flags = scenario.getProcessingFlags();

    // default the reboot flag to true if it has been explicitly declared that we must
    // reboot the machine always in the scenario build itself.
    boolean mustReboot = (flags & 0x10000L) > 0;

    // assess the state of the station first...
    BAppSurrogate[] runningApps = new BAppSurrogate[0];
    // Running stations are recorded only when bit 4 is set and bits 1 and 2 are clear. A station
    // that is starting or stopping sets bit 2 instead, and any stations recorded so far are
    // discarded.
    if ((flags & 1L) == 0 && (flags & 2L) == 0
      && (flags & 4L) > 0)
    {
      List<BAppSurrogate> accum = new ArrayList<BAppSurrogate>();
      for(BAppSurrogate station : BAppSurrogate.makeAll(BStationSurrogate.TYPE, platformSession))
      {
        BStationStatus status = station.getAppStatus();
        if (status == BStationStatus.starting || status == BStationStatus.stopping)
        {
          flags = flags | 2L;
          break;
        }
        else if (status == BStationStatus.running)
        {
          accum.add(station);
        }
      }
      if ((flags & 2L) == 0)
      {
        // The recorded stations keep running through the commit. They are only synced afterwards.
        runningApps = accum.toArray(new BAppSurrogate[accum.size()]);
      }
    }

    // ok stop all apps...
    boolean requiresExtraStationShutdownTasks = false;
    // Apps are stopped only when bit 1 or bit 2 is set. With bit 1 every app is stopped (null
    // type); otherwise only stations are stopped. The returned apps are the ones restarted below.
    if ((flags & 1L) > 0 || (flags & 2L) > 0)
    {
      // Stop Our Apps
      details.message("provisioningNiagara", "AbstractSoftwareStep.stopApps", platform.getNavDescription(op));
      runningApps = BAppSurrogate.stopAllApps(platformSession,
        (flags & 1L) > 0 ? null : BStationSurrogate.TYPE,
        BStationProxy.stationShutdownCancelHint(details, new LocalizableRuntimeException("provisioningNiagara", "ProvisioningJob.stationStopTimeout", new Object[] {softwareExt.getNiagaraStation().getDisplayName(null)})),
        listener);

      //May need to do extra tasks if an NRE part is installed, or we may not gracefully reconnect
      //to the daemon, since it restarts, ignoring the session timestamp change
      requiresExtraStationShutdownTasks = false;
      // The extra tasks run only if some station is not idle and the scenario installs an NRE
      // part. The first non-idle station is enough to decide.
      for(BStationSurrogate allStation : BStationSurrogate.makeAll(platformSession))
      {
        if (allStation.getStationStatus() != BStationStatus.idle)
        {
          for (BInstallable solutionInstallable : scenario.getToInstall())
          {
            BPart partToInstall = solutionInstallable.getPart();
            if (partToInstall != null && partToInstall instanceof BNrePart)
            {
              requiresExtraStationShutdownTasks = true;
              break;
            }
          }
          break;
        }
      }
      //If we are requiring this, then do these tasks before we continue...
      if (requiresExtraStationShutdownTasks)
      {

        DaemonPlatformUtil.doExtraStationShutdownTasks(platform, listener, details);

        //Now that we have done the additional tasks, we can update the timestamp
        sessionTimestamp = platformSession.getHostProperties().getSessionTimestamp();
      }

      // If apps were stopped but the host does not allow a station restart, the apps are brought
      // back by rebooting the host instead.
      if (runningApps.length > 0 && !platform.getDaemonSession().getHostProperties().getAllowStationRestart())
        mustReboot = true;
    }

    // no job step can continue after this...[stopping the apps - we are effectively complete]
    checkCanceled(details.getDevice());

    // Commit operation
    scenario.commit(listener, new StoreCache(), details, false, messageInitializer);
    // A cancel after the commit stops the step before the OS update and restart, leaving the
    // modules already installed.
    checkCanceled(details.getDevice());

    // OS Update
    if ((flags & 0x20000L) > 0)
    {
      details.start("provisioningNiagara", "AbstractSoftwareStep.installOs",
                    platform.getNavDescription(op));
      // The OS update message waits up to 60000 ms. A reboot always follows it.
      platformSession.sendMessage(OSUpdateMessage.getInstance(), 60000);
      details.endSuccess();
      mustReboot = true;
    }

    if ((flags & 0x80000L) > 0)
    {
      details.message("provisioningNiagara", "AbstractSoftwareStep.ignoreTcp");
    }

    // Restart logic
    BHost host = platformSession.getHost();
    RunnableWithException<AuthenticationException> restartAction = null;
    // Only one restart path is chosen. A reboot takes precedence over a daemon restart, which
    // takes precedence over restarting or syncing apps. The reboot and daemon actions are deferred
    // so they run below with the connection disabled.
    if (mustReboot)
    {
      restartAction = () ->
      {
        details.start("provisioningNiagara", "AbstractSoftwareStep.rebooting",
                      host.toString(op));
        if (!platformSession.sendRebootRequest())
        {
          details.endFailed("provisioningNiagara", "RebootJobStep.requestFailed",
                            new String[] { softwareExt.getNiagaraStation().getDisplayName(null) });
          details.complete(BJobState.failed);
          return;
        }
        platformConn.reset();
        details.endSuccess();
      };
    }
    else if ((flags & 0x40000L) > 0)
    {
      restartAction = () ->
      {
        details.start("provisioningNiagara", "AbstractSoftwareStep.restartNiagarad",
                      platform.getNavDescription(op));
        // A SocketException from this message is ignored. Whether the restart worked is decided by
        // the reconnect below.
        try { platformSession.sendMessage(RefreshDaemonBinariesMessage.getInstance()); }
        catch(SocketException ignore){}
        platformConn.reset();
        details.endSuccess();
      };
    }
    else if (runningApps.length > 0)
    {
      // If bits 1 and 2 were clear, the apps were never stopped, so running stations only sync
      // their modules. Otherwise each stopped app is started again, with a cancel check before
      // each one.
      if ((flags & 1L) == 0 && (flags & 2L) == 0)
      {
        for (BAppSurrogate runningApp : runningApps)
          if (runningApp instanceof BStationSurrogate)
            ((BStationSurrogate)runningApp).syncStationModulesAsync();
      }
      else
      {
        for (BAppSurrogate runningApp : runningApps)
        {
          checkCanceled(details.getDevice());
          details.start("provisioningNiagara", "AbstractSoftwareStep.startApp", runningApp.toString(op));
          runningApp.startAppAsync();
          details.endSuccess();
        }
      }
    }

    //Have to be able to change the platform status here, so we can properly reconnect the session.
    if (restartAction != null)
    {
      // The connection is disabled while the host goes down. The finally block clears the disabled
      // bit again, even if reconnecting fails.
      platformConn.setStatus(BStatus.makeDisabled(platformConn.getStatus(), true));
      Logger daemonSessionLog = Logger.getLogger("platform.daemonSession");
      Level previousLevel = daemonSessionLog.getLevel();
      // Daemon session logging is limited to SEVERE during the restart. The previous level, which
      // may be null, is restored in the finally block.
      daemonSessionLog.setLevel(Level.SEVERE);
      try
      {
        restartAction.run();
        details.start("provisioningNiagara", "AbstractSoftwareStep.reconnect", host.toString(op));
        ICancelHint hint = BStationProxy.rebootCancelHint(details, new LocalizableRuntimeException("provisioningNiagara", "ProvisioningJob.stationRebootTimeout", new Object[] { softwareExt.getNiagaraStation().getDisplayName(null) }));
        // If the reconnect is not confirmed against the captured timestamp, the step is treated as
        // canceled.
        if (!platformSession.reconnect(sessionTimestamp, hint))
          throw new ICancelHint.CanceledException();
        details.endSuccess();
      }
      finally
      {
        try
        {
          daemonSessionLog.setLevel(previousLevel);
        }
        catch(Exception ignore){}
        platformConn.setStatus(BStatus.makeDisabled(platformConn.getStatus(), false));
      }
    }

    // Success, always invoke snapshot now
    softwareExt.takeSnapshot();
  }

  /**
   * Check the state of a part compared to the part on the device and return
   * the appropriate installation status.
   */
  protected BPartInstallStatus checkPartStatus(BPart installPart, BDaemonPlatform platform)
  {
    // Not found case
    if (installPart == null)
      return BPartInstallStatus.notFound;

    // Not installed
    BPart currentPart = platform.getPart(installPart);
    // The part is not on the device, so it is a fresh install.
    if (currentPart == null)
      return BPartInstallStatus.install;

    // See if in range
    BVersion currentVersion = currentPart.getVersion();
    BVersion installVersion = installPart.getVersion();
    // Results 1 and 4 map directly to downgrade and upgrade. Result 2 is decided by module build
    // time. Every other result, including 8 and 16, becomes reinstall.
    switch(currentVersion.checkVersionRequirement(installVersion))
    {
      case 1: return BPartInstallStatus.downgrade;
      case 2:

        // if upgrading a module, must at least also be a newer module date
        if (currentPart instanceof BModulePart)
        {
          BModulePart currentModule = (BModulePart)currentPart;
          // If the current part is a module, the installing part is assumed to be a module as
          // well.
          BModulePart installModule = (BModulePart)installPart;
          if (currentModule.getBuildAbsTime() != null &&
              installModule.getBuildAbsTime() != null)
          {
            // Same-result modules are ordered by build time. A newer install build means upgrade,
            // an older one means downgrade, and an equal one means no change.
            int dateComp = installModule.getBuildAbsTime().compareTo(currentModule.getBuildAbsTime());
            if (dateComp > 0) return BPartInstallStatus.upgrade;
            if (dateComp < 0) return BPartInstallStatus.downgrade;
            return BPartInstallStatus.noChange;
          }
          else return BPartInstallStatus.reinstall;  // build time not present in one or both modules
        }
        else return BPartInstallStatus.reinstall; // not a module

      case 4:
        return BPartInstallStatus.upgrade;

      case 8:
      case 16:
      default:
        return BPartInstallStatus.reinstall;
    }
  }

  /**
   * @return struct containing PBE encoding info compatible with the specified install scenario.
   */
  protected EncodingTestInfo resolveEncodingInfo(BDeviceStepDetails details, InstallScenario scenario,
                                                 BDaemonSession session)
    throws Exception
  {
    EncodingTestInfo encodingTestInfo = new EncodingTestInfo();
    // The check passes unless a failure below clears this flag.
    encodingTestInfo.isEncodingCheckOK = true;

    PBEEncodingInfo encodingInfo = null;
    // Encoding checks apply only to Niagara 4 hosts. At most one encoded item, either a
    // distribution or a config.bog, may appear in a scenario. A second one fails the step even if
    // its passphrase would match.
    for (BInstallable aToInstall : scenario.getToInstall())
    {
      if (session.getHostProperties().isNiagara4() && aToInstall instanceof BDistribution)
      {
        BDistribution dist = (BDistribution)aToInstall;
        PBEEncodingInfo distEncodingInfo = dist.getManifest().getPBEEncodingInfo();
        if (distEncodingInfo != null)
        {
          if (encodingInfo != null)
          {
            details.failed("provisioningNiagara", "AbstractSoftwareStep.multipleEncodedDist");
            details.complete(BJobState.failed);
            encodingTestInfo.isEncodingCheckOK = false;
            // After a failure the loop stops, and the remaining items are not logged as
            // installing.
            break;
          }
          else
          {
            encodingInfo = distEncodingInfo;
            details.message("provisioningNiagara", "AbstractSoftwareStep.verifySystemPassPhrase",
                            aToInstall.toString(null));
            // The first encoded item's passphrase must validate on the host, or the whole install
            // fails.
            if (!validatePassPhrase(session, distEncodingInfo))
            {
              details.failed("provisioningNiagara", "AbstractSoftwareStep.systemPassPhraseMismatch",
                             new String[]{ aToInstall.toString(null), details.getDeviceDisplayName() });
              details.complete(BJobState.failed);
              encodingTestInfo.isEncodingCheckOK = false;
              break;
            }
          }
        }
      }

      // Check for an encoded config.bog being installed.
      if (session.getHostProperties().isNiagara4() && aToInstall instanceof BFileInstallable)
      {
        BIFile localFile = (BIFile) aToInstall.getInstallableFileOrd().get();
        // Only a file named exactly "config.bog" is checked. Any other file is installed without
        // an encoding check.
        if (localFile.getFilePath().getName().equals("config.bog"))
        {
          BBogFile bogFile = new BBogFile(localFile.getStore());
          PBEEncodingInfo bogEncodingInfo = bogFile.getPBEEncodingInfo();
          if (bogEncodingInfo != null)
          {
            if (encodingInfo != null)
            {
              details.failed("provisioningNiagara", "AbstractSoftwareStep.multipleEncodedDist");
              details.complete(BJobState.failed);
              encodingTestInfo.isEncodingCheckOK = false;
              break;
            }
            else
            {
              encodingInfo = bogEncodingInfo;
              details.message("provisioningNiagara", "AbstractSoftwareStep.verifySystemPassPhrase",
                              aToInstall.toString(null));
              if (!validatePassPhrase(session, bogEncodingInfo))
              {
                details.failed("provisioningNiagara", "AbstractSoftwareStep.systemPassPhraseMismatch",
                               new String[]{ aToInstall.toString(null), details.getDeviceDisplayName() });
                details.complete(BJobState.failed);
                encodingTestInfo.isEncodingCheckOK = false;
                break;
              }
            }
          }
        }

      }

      details.message("provisioningNiagara", "AbstractSoftwareStep.installing",
                      aToInstall.toString(null));
    }
    // When the check fails, this may still hold the first encoded item's info, so callers must
    // test isEncodingCheckOK first.
    encodingTestInfo.encodingInfo = encodingInfo;
    return encodingTestInfo;
  }

  /**
   * @return true if files encoded as encodingInfo may be installed on the session's host.
   */
  protected boolean validatePassPhrase(BDaemonSession session, PBEEncodingInfo encodingInfo)
    throws Exception
  {
    return session.validateSystemPassPhrase(encodingInfo);
  }

  /**
   * @return an Optional message initializer so file transfer messages can set the encoding fields properly.
   * @param encodingInfo the PBEEncodingInfo object or null.
   * @param session the daemon session to use.
   */
  protected Optional<Consumer<FileTransferMessage>> updateMessageInitializer(PBEEncodingInfo encodingInfo,
                                                                             BDaemonSession session)
    throws Exception
  {
    // With no encoded item, transfers get no initializer and are sent unchanged.
    if (encodingInfo == null) return Optional.empty();
    else return Optional.of(DaemonClientEncodingInfo.makeMessageInitializer(session, Optional.of(encodingInfo),
                                                                            Optional.empty()));

  }

/*
Instance Fields
*/
  protected List<BAbstractSoftwareStep> combinedSteps = new ArrayList<BAbstractSoftwareStep>();

/*
Listener
*/
  /**
   * Listener for remote activity invoking on the daemon.
   */
  protected static class Listener implements DaemonSessionTaskListener
  {
    /**
     * Constructor.
     */
    public Listener(BDeviceStepDetails details)
    {
      this.details = details;
    }

    /**
     * Log when the task first starts.
     */
    @Override
    public void taskStarted(DaemonSessionTask task)
    {
      taskUpdated(task);
    }

    /**
     * Log when the task message changes.
     */
    @Override
    public void taskUpdated(DaemonSessionTask task)
    {
      // The same message repeated back to back is logged only once. Start and finish reuse this
      // check, so they do not duplicate the last update.
      if (!task.getMessage().equals(lastTaskMessage))
      {
        details.message(task.getMessage());
        lastTaskMessage = task.getMessage();
      }
    }

    /**
     * Log when the task is completed.
     */
    @Override
    public void taskFinished(DaemonSessionTask task)
    {
      taskUpdated(task);
    }

    /**
     * Cancel is never enabled, instead checkCanceled occurs at logical steps
     */
    public boolean isCancelEnabled()
    {
      // Cancellation is not passed to daemon tasks. It is checked only between steps, through
      // checkCanceled.
      return false;
    }

/*
Fields
*/
    private BDeviceStepDetails details;
    private String lastTaskMessage = null;
  }

  /**
   * encodingInfo is meaningful only when isEncodingCheckOK is true. A null value means nothing in
   * the scenario is encoded.
   */
  protected class EncodingTestInfo
  {
    protected boolean isEncodingCheckOK;
    protected PBEEncodingInfo encodingInfo;
  }
}
