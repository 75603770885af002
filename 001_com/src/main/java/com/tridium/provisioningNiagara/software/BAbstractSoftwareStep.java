/*
 * Runs one or more software steps against a Niagara station's platform as a single install. The
 * lead step's doRun checks the station's software extension, platform connection and daemon
 * session. It then lets itself and every step merged in through combine add to one
 * InstallScenario, applying any BUpgradeOutOfDateStep last. commitScenario solves that scenario,
 * logs the installs and uninstalls, stops apps as the solved processing flags require, commits the
 * files, then reboots, restarts the daemon or restarts stations, and waits for a new daemon
 * session before the extension takes a snapshot. Completion callbacks on the lead step are relayed
 * to each combined step, and the nested Listener copies daemon task progress into the step
 * details.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.DaemonPlatformUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.message.RefreshDaemonBinariesMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BHost;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.BFormat;

///////////////////////////////////////////////////////////////////////////////////////////////////
// BAbstractSoftwareStep
///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Base class for software steps; combined steps are merged into a single install scenario.
 *
 */
public abstract class BAbstractSoftwareStep extends BDeviceJobStep
{
 /**
  * Class objects cached by the classForName call sites; each stays null until its first use and is
  * reused afterwards.
  */
 static Class abstractSoftwareStepClass;
 static Class appSurrogateClass;
 static Class hostClass;
 static Class stringArrayClass;

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  /**
   * The cached class is filled here during static initialization, so the combinedSteps initializer
   * below reuses it.
   */
  public static final Type TYPE = Sys.loadType(abstractSoftwareStepClass == null ? abstractSoftwareStepClass = classForName("com.tridium.provisioningNiagara.software.BAbstractSoftwareStep") : abstractSoftwareStepClass);
  
////////////////////////////////////////////////////////////////
// AbstractNetworkStep
////////////////////////////////////////////////////////////////
  protected Array combinedSteps = new Array(abstractSoftwareStepClass == null ? abstractSoftwareStepClass = classForName("com.tridium.provisioningNiagara.software.BAbstractSoftwareStep") : abstractSoftwareStepClass);
  
  /**
   * Any software step can be merged into this one, whatever its concrete subclass, so all software
   * work for a device is solved and committed as one scenario.
   */
  public boolean canCombine(BDeviceJobStep step) {
   return step instanceof BAbstractSoftwareStep;
  }
  
  /**
   * Merged steps are only stored here; doRun places them after this step, in the order they were
   * combined.
   */
  public void combine(BDeviceJobStep step){
   combinedSteps.add(step);
  }
  
  /**
   * After the superclass handling, each combined step gets the same callback, in combine order.
   */
  public void jobComplete(DeviceNetworkJobOp op) {
    super.jobComplete(op);
    for (int i=0; i<combinedSteps.size(); i++) {
      BAbstractSoftwareStep combinedStep = (BAbstractSoftwareStep)combinedSteps.get(i);
      combinedStep.jobComplete(op);
    }
  }
  
  /**
   * Same relay as jobComplete: the lead step's details and op are passed unchanged to each
   * combined step.
   */
  public void stepComplete(BJobStepDetails details, BatchJobOp op) {
    super.stepComplete(details, op);
    for (int i=0; i<combinedSteps.size(); i++) {
      BAbstractSoftwareStep combinedStep = (BAbstractSoftwareStep)combinedSteps.get(i);
      combinedStep.stepComplete(details, op);
    }
  }
  
  /**
   * Three checks fail the step before the platform is touched: a non-operational software
   * extension, a non-operational platform connection, or a null daemon session. Each marks the
   * details failed with its own lexicon key and returns.
   */
  @SuppressWarnings("deprecation")
  protected void doRun(BBatchJobService batchService, BDeviceStepDetails details, BDevice sessionDevice, DeviceNetworkJobOp op) throws Exception
  {
    // Cancel hints thrown anywhere in this block, including inside commitScenario, are rethrown as
    // the job framework's JobCancelException.
    try
    {
      // These unchecked casts need a NiagaraNetworkJobOp and a BNiagaraStation device; anything
      // else throws ClassCastException.
      NiagaraNetworkJobOp stationOp = (NiagaraNetworkJobOp)op;
      BNiagaraStation station = (BNiagaraStation)sessionDevice;

      checkCanceled(station);

      BPlatformConnection conn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      BDaemonSession session = conn.getDaemonSession();
      BSoftwareStationExt ext = (BSoftwareStationExt)station.getMixIn(BSoftwareStationExt.TYPE);

      if(ext.isUnoperational()){
        details.failed("provisioningNiagara", "AbstractSoftwareStep.softwareExtUnoperational", new String[] {station.getDisplayName(null), BFormat.getEncodedPattern(ext.getStatus())});
        details.complete(BJobState.failed);
        return;
      }

      if(conn.isUnoperational()){
        details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnoperational", new String[] {station.getDisplayName(null), BFormat.getEncodedPattern(conn.getStatus())});
        details.complete(BJobState.failed);
        return;
      }

      if(session == null){
        details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnavailable", new String[] {station.getDisplayName(null)});
        details.complete(BJobState.failed);
        return;
      }

      Listener listener = new Listener(details);

      // The same listener goes to both the platform and the scenario, so every daemon task message
      // lands in this step's details.
      BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(session, listener, false);


      // Starts from an empty scenario with no uninstalls, dependencies or installables; each step
      // returns a new scenario built on the one it receives.
      InstallScenario scenario = new InstallScenario(platform, listener, new String[0], new BDependency[0], new BInstallable[0], LocalInstallableRegistry.getInstance());

      // The lead step is first, then the combined steps in combine order; e.g. two combined steps
      // give an array of length three.
      BAbstractSoftwareStep[] steps = new BAbstractSoftwareStep[combinedSteps.size()+1];
      steps[0] = this;
      System.arraycopy(combinedSteps.trim(), 0, steps, 1, combinedSteps.size());
      BUpgradeOutOfDateStep upgradeOutOfDateStep = null;
      // If the details are no longer running, nothing is updated or committed.
      if(details.getState().isRunning()){
        for(int i=0; i<steps.length; i++){
          checkCanceled(details.getDevice());
          // A BUpgradeOutOfDateStep is held back and applied after all other steps, so it sees
          // every other installable already in the scenario; if several are present, the last one
          // found is used.
          if(steps[i] instanceof BUpgradeOutOfDateStep)
            upgradeOutOfDateStep = (BUpgradeOutOfDateStep)steps[i];
          else
            scenario = steps[i].updateInstallScenario(details, listener, scenario, stationOp);
          // A step may fail the details while updating; returning here skips the commit for every
          // step.
          if(!details.getState().isRunning()) return;
        }
        if(upgradeOutOfDateStep != null)
          scenario = upgradeOutOfDateStep.updateInstallScenario(details, listener, scenario, stationOp);
        commitScenario(details, scenario, platform, conn, ext, stationOp);
      }
    }
    catch(ICancelHint.CanceledException ce) { throw new JobCancelException(ce); }
  }

  /**
   * Implementations return the scenario to use next, built from the one passed in; doRun feeds
   * each result into the next step and finally into commitScenario, which does the solving.
   */
  public abstract InstallScenario updateInstallScenario(BDeviceStepDetails details, DaemonSessionTaskListener listener, InstallScenario scenario, NiagaraNetworkJobOp op) throws Exception;
  
  /**
   * Takes an unsolved scenario and solves it itself. The session is read from the connection again
   * and checked for null, because the connection may have lost it since doRun.
   */
  protected final void commitScenario(BDeviceStepDetails details, InstallScenario scenario, BDaemonPlatform platform, BPlatformConnection conn, BSoftwareStationExt ext, NiagaraNetworkJobOp op) throws Exception{
    Listener listener = new Listener(details);

    BDaemonSession session = conn.getDaemonSession();
      

    if(session == null){
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnavailable", new String[] {details.getDeviceDisplayName()});
      details.complete(BJobState.failed);
      return;
    }
      
      // do this before the install, used to determine if newer daemon is connected
      String timeID = session.getHostProperties().getSessionTimestamp();

      // gather the UnmeetableDepedencies
      InstallScenario solved = scenario.solve();
      // Each unmet dependency is logged as its own message before the step fails, so no files are
      // changed if any dependency can't be met.
      UnmeetableDependency[] unmet = solved.getUnmeetableDependencies();
      if (unmet.length > 0) {
        for (int i=0; i<unmet.length; i++) {
          details.message("provisioningNiagara", "AbstractSoftwareStep.unmetDep.detail", new String[] { unmet[i].toString(null) });
        }
        details.failed("provisioningNiagara", "AbstractSoftwareStep.unmetDep");
        details.complete(BJobState.failed);
        return;
      }
      
      // log modules to install
      BInstallable[] toInstall = solved.getToInstall();
      for (int i=0; i<toInstall.length; i++) {
        details.message("provisioningNiagara", "AbstractSoftwareStep.installing", toInstall[i].toString(null));
      }

      // log modules to uninstall
      String[] toUninstall = solved.getModulesToUninstall();
      for (int i=0; i<toUninstall.length; i++) {
        details.message("provisioningNiagara", "AbstractSoftwareStep.uninstalling", toUninstall[i]);
      }
      
      // setup environment
      long processingFlags = solved.getProcessingFlags();
      // The reboot decision starts from bit 0x10000 of the solved flags; the OS update bit and the
      // station-restart check below can also set it.
      boolean reboot = ((processingFlags & 0x10000L) > 0);
      // default to automatically restart all the stations (don't have to do this if doing a reboot)
      BAppSurrogate[] connectedStations = new BAppSurrogate[0];
      // The stations are examined only when bits 1 and 2 are clear and bit 4 is set. A station
      // that is starting or stopping sets bit 2, so all stations are stopped below. Otherwise only
      // running stations are kept for a later module sync; e.g. stations running, idle, running
      // leave two.
      if((processingFlags & 1L) == 0 &&
         (processingFlags & 2L) == 0 &&
         (processingFlags & 4L) > 0) {
        connectedStations = BAppSurrogate.makeAll(BStationSurrogate.TYPE, conn.getDaemonSession());
        Array tempConnectedStations = new Array(appSurrogateClass == null ? appSurrogateClass = classForName("com.tridium.platform.daemon.BAppSurrogate") : appSurrogateClass);
        
        for(int i=0; i<connectedStations.length; i++){
          BStationStatus status = connectedStations[i].getAppStatus();
          if(status == BStationStatus.starting || status == BStationStatus.stopping){
            // a station in transition forces all apps to be stopped
            processingFlags |= 2L;
            // One station in transition already decides the outcome, so the rest are not checked.
            break;
          }
          if (status == BStationStatus.running)
            tempConnectedStations.add(connectedStations[i]);
        }
        // otherwise only the running stations are restarted afterwards
        if((processingFlags & 2L) == 0)
          connectedStations = (BAppSurrogate[])tempConnectedStations.trim();
      }
 
      // With bit 1 set, every app is stopped (null type filter); with only bit 2, just stations
      // are stopped. The returned apps replace connectedStations and are started again later
      // unless a reboot or daemon restart takes over.
      if ((processingFlags & (1L | 2L)) > 0) {
        details.message("provisioningNiagara", "AbstractSoftwareStep.stopApps", platform.getNavDescription(op));
        // this is where the station is actually stopped
        connectedStations = BAppSurrogate.stopAllApps(conn.getDaemonSession(), (processingFlags & 1L) > 0 ? null : BStationSurrogate.TYPE, BStationProxy.stationShutdownCancelHint(details, new LocalizableRuntimeException("provisioningNiagara", "ProvisioningJob.stationStopTimeout", new Object[] {ext.getNiagaraStation().getDisplayName(null)})), listener);
        
        // The first station still not idle after stopping triggers the extra shutdown tasks, but
        // only when an NRE part is among the installables. The timestamp is then reread so the
        // reconnect loop compares against the daemon as it is after shutdown.
        BStationSurrogate[] stations = BStationSurrogate.makeAll(conn.getDaemonSession());
        for(int i=0; i<stations.length; i++){
          // a station that is still not idle after stopping
          if(stations[i].getStationStatus() != BStationStatus.idle){
            // an NRE part being installed needs the extra station shutdown tasks
            BInstallable[] toInstallArray = solved.getToInstall();
            for(int k=0; k<toInstallArray.length; k++){
              BPart part = toInstallArray[k].getPart();
              if(part != null && part instanceof BNrePart){
                DaemonPlatformUtil.doExtraStationShutdownTasks(platform, listener, details);
                // After we shutdown the station, force timestamp to be refreshed.
                timeID = session.getHostProperties().getSessionTimestamp();
                break;
              }
            }
            // Break after the first running app so that we don't loop too much.
            break;
          }
        }

        // stations that were stopped can't be restarted on this host, so reboot instead
        if (connectedStations.length > 0 && !platform.getDaemonSession().getHostProperties().getAllowStationRestart())
          reboot = true;
      }
      
      // Cancel is checked just before and just after the commit, never during it, so a cancel
      // can't interrupt the file updates.
      checkCanceled(details.getDevice());

      // this is where the files are actually updated
      solved.commit(listener, null, details);
      
      checkCanceled(details.getDevice());

      // Bit 0x20000 sends the OS update message with a 60000 ms timeout and always forces a
      // reboot.
      if ((processingFlags & 0x20000L) > 0) {
        details.start("provisioningNiagara", "AbstractSoftwareStep.installOs", platform.getNavDescription(op));
        conn.getDaemonSession().sendMessage(OSUpdateMessage.getInstance(),60000);
        details.endSuccess();
        reboot = true;
      }
     
      if ((processingFlags & 0x80000L) > 0) {
        details.message("provisioningNiagara", "AbstractSoftwareStep.ignoreTcp");
      }
      // session2 is set only when the daemon is rebooted or restarted; it is a new, uncached
      // session used to wait for the daemon to come back.
      BDaemonSession session2 = null;
      BHost host = conn.getDaemonSession().getHost();
      
      // Restart Niagarad
      if (reboot) {
        // Reboot takes priority over a daemon restart, which takes priority over restarting
        // stations; only one of the three branches runs.
        details.start("provisioningNiagara", "AbstractSoftwareStep.rebooting", host.toString(op));
        conn.getDaemonSession().sendRebootRequest();
        // The connection is reset so later calls get a new session. A secure connection needs the
        // platCrypto DaemonSecureSession type, found by reflection; without it, secure mode is
        // switched off before the step throws.
        conn.reset();
        if (conn.getSecure())
        {
          Class cls = getSecureSessionClass();
          if(cls == null){
            conn.setSecure(false);
            throw new BajaRuntimeException("PlatCrypto module required for secure communication.");
          }
          if (cls != null)
            session2 = getSecureSessionIgnoringCache(cls, conn.getNiagaraStation().getRemoteHost(), conn.getPort());
        }
        else
          session2 = BDaemonSession.makeIgnoringCache(conn.getNiagaraStation().getRemoteHost(), conn.getPort(), null);
        details.endSuccess();
      }

      // Restart the Platform Daemon only
      else if ((processingFlags & 0x40000L) > 0) {
        details.start("provisioningNiagara", "AbstractSoftwareStep.restartNiagarad", platform.getNavDescription(op));
        // Reloading the binaries drops the daemon's socket, so a SocketException is treated as the
        // send having worked.
        try {
          conn.getDaemonSession().sendMessage(RefreshDaemonBinariesMessage.getInstance());
        }
        catch (SocketException e) {
          // this is the expected outcome
        }
        conn.reset();
        session2 = BDaemonSession.makeIgnoringCache(conn.getNiagaraStation().getRemoteHost(), conn.getPort(), null);
        details.endSuccess();
      }

      // Restart the stations
      else if (connectedStations.length > 0) {
        // If apps were stopped (bit 1 or 2), each remembered app is started again asynchronously.
        // Otherwise the running stations were never stopped, and they only sync their modules.
        if((processingFlags & 1L) != 0 || (processingFlags & 2L) != 0){
          for (int i = 0; i < connectedStations.length; i++) {
            checkCanceled(details.getDevice());
            details.start("provisioningNiagara", "AbstractSoftwareStep.startApp", connectedStations[i].toString(op));
            connectedStations[i].startAppAsync();
            details.endSuccess();
          }
        }
        else {
          for (int i=0; i<connectedStations.length; i++)
            if(connectedStations[i] instanceof BStationSurrogate)
              ((BStationSurrogate)connectedStations[i]).syncStationModulesAsync();
        }
      }
      // Polls until the reboot cancel hint reports canceled. Each attempt sets credentials,
      // connects and reloads host properties with 5000 ms timeouts, then compares the session
      // timestamp with timeID. An equal timestamp or a SocketException leads to a five-second wait
      // and another try.
      if (session2 != null) {
        details.start("provisioningNiagara", "AbstractSoftwareStep.reconnect", host.toString(op));
        ICancelHint reboot_hint = BStationProxy.rebootCancelHint(details, new LocalizableRuntimeException("provisioningNiagara", "ProvisioningJob.stationRebootTimeout", new Object[] {ext.getNiagaraStation().getDisplayName(null)}));
        while (!reboot_hint.isCanceled()) {
          try {
                // await connection for five seconds at a time
                session2.setCredentials(conn.getCredentials(), true, 5000);
                session2.connect(5000);
                // get the session ID time stamp of the newly re-connected session
                session2.reloadHostProperties(5000);
                String newTimeID = session2.getHostProperties(5000).getSessionTimestamp();
                // if the timestamp is unchanged the daemon has not restarted yet, keep waiting until the hint times out
                if (newTimeID.equals(timeID)) {
                    // wait 5 secs if timestamp is the same as current connection
                  try {
                      Thread.sleep(5000); 
                  }
                  catch(Exception e) {}
                  continue;
                }
                // if newID is not the same, refresh the connection's (and host) properties
                // so it will accept commands properly
                conn.getDaemonSession().reloadHostProperties();
                details.endSuccess();
                break;
            }
            catch (SocketException e) {
                // wait 5 seconds before trying again
                try {
                    Thread.sleep(5000);
                }
                catch(Exception exc) {}
            }
          }
        }

      // Reached on every path that returns normally after the commit, whether or not the reconnect
      // loop saw a new timestamp.
      ext.takeSnapshot();
  }
  
  /**
   * Invokes the static makeIgnoringCache(BHost, int, String[]) on the secure session class through
   * reflection. The Integer port is unboxed to int, and the string array is passed as null.
   */
  private BDaemonSession getSecureSessionIgnoringCache(Class cls, BHost host, Integer port) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    Method m = cls.getMethod("makeIgnoringCache", new Class[] {hostClass == null ? hostClass = classForName("javax.baja.naming.BHost") : hostClass, Integer.TYPE, stringArrayClass == null ? stringArrayClass = classForName("[Ljava.lang.String;") : stringArrayClass});
    return (BDaemonSession)m.invoke(cls, new Object[] {host, port, null});
  }
  
  @SuppressWarnings("unchecked")
  private Class getSecureSessionClass() {
    try {
      Type type = Sys.getType("platCrypto:DaemonSecureSession");
      if (type == null) return null;
      return type.getTypeClass();
    }
    catch (Exception ex) { return null; }
  }
  
  /**
   * Copies daemon task messages into the step details, skipping any message equal to the last one
   * logged. Cancel is always reported as disabled.
   */
  protected static class Listener
      implements DaemonSessionTaskListener
  {

    public Listener(BDeviceStepDetails details)
    {
      lastTaskMessage = null;
      this.details = details;
    }

    public void taskStarted(DaemonSessionTask task)
    {
      taskUpdated(task);
    }

    public void taskUpdated(DaemonSessionTask task)
    {
      // Start, update and finish all go through here, so a task whose message never changes is
      // logged once.
      if(!task.getMessage().equals(lastTaskMessage))
      {
        details.message(task.getMessage());
        lastTaskMessage = task.getMessage();
      }
    }

    public void taskFinished(DaemonSessionTask task)
    {
      taskUpdated(task);
    }

    public boolean isCancelEnabled()
    {
      return false;
    }

    private BDeviceStepDetails details;
    private String lastTaskMessage;
  }

  
////////////////////////////////////////////////////////////////
// Class Loading
////////////////////////////////////////////////////////////////
 static Class classForName(String className) {  
   // A missing class becomes NoClassDefFoundError, an unchecked Error, so the static initializers
   // that call this need no checked handling.
   try {
     return Class.forName(className);
   } catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
 }
}
