/*
 * Extends a Niagara network with provisioning support: a trigger schedule, a software container,
 * supervisor licenses, a station poll scheduler and two timeouts in seconds. When the service
 * starts, it stops with a config fault if a ProvisioningService is present. Otherwise it starts
 * the BatchJobService, enables the station mix-in types on the component space, registers the
 * "niagaraProv" fox channel, computes its status and then starts the software container.
 * updateStatus remembers the last status bits it pushed in oldStatus and only notifies the
 * devices' platform connections and provisioning station extensions when those bits change. The
 * schedule's trigger is linked to startBackup, which submits one batch job backing up every
 * station whose backup extension is enabled.
 */
package com.tridium.provisioningNiagara;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.license.BSupervisorLicenses;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.provisioningNiagara.software.ProvisioningRegistry;
import com.tridium.provisioningNiagara.station.BStationPollScheduler;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.fox.BFoxProxySession;
import javax.baja.license.Feature;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.schedule.BTriggerSchedule;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.units.BUnit;
import javax.baja.util.Array;

/**
 * The numeric flags given to newProperty match the flags listed in the slot declaration block:
 * software is transient and readonly, licenses is readonly.
 */
public class BProvisioningNiagaraNetworkExt
  extends BAbstractService
{

/*-
  properties
  {
    backupSchedule:    BTriggerSchedule
                       default{[new BTriggerSchedule()]}
    software:          BSoftwareContainer
                       default{[new BSoftwareContainer()]}
                       flags{transient | readonly}
    licenses:          BSupervisorLicenses
                       default{[new BSupervisorLicenses()]}
                       flags{readonly}
    pollScheduler:     BStationPollScheduler
                       default{[new BStationPollScheduler()]}
    deviceRebootTimeout: int
                       default{[600]}
                       facets { units="second",
                                min=0,
                                max=Integer.MAX_VALUE }
    stationShutdownTimeout: int
                       default{[180]}
                       facets { units="second",
                                min=0,
                                max=Integer.MAX_VALUE }
  }
-*/

/*-
  actions
  {
    startBackup()
    {
      returnType: BOrd
    }
  }
-*/

//////////////////////////////////////////////////////////////////
// Property
//////////////////////////////////////////////////////////////////        

  ////////////////////////////////////////////////////////////////
  // backupSchedule
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>backupSchedule</code> property.
   * @see #getBackupSchedule
   * @see #setBackupSchedule
   */
  public static final Property backupSchedule = newProperty(0, new BTriggerSchedule(), null);

  /**
   * Get the <code>backupSchedule</code> property.
   * @see #backupSchedule
   */
  public BTriggerSchedule getBackupSchedule() { return (BTriggerSchedule)get(backupSchedule); }

  /**
   * Set the <code>backupSchedule</code> property.
   * @see #backupSchedule
   */
  public void setBackupSchedule(BTriggerSchedule v) { set(backupSchedule, v, null); }

  ////////////////////////////////////////////////////////////////
  // software
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>software</code> property.
   * @see #getSoftware
   * @see #setSoftware
   */
  public static final Property software = newProperty(3, new BSoftwareContainer(), null);

  /**
   * Get the <code>software</code> property.
   * @see #software
   */
  public BSoftwareContainer getSoftware() { return (BSoftwareContainer)get(software); }

  /**
   * Set the <code>software</code> property.
   * @see #software
   */
  public void setSoftware(BSoftwareContainer v) { set(software, v, null); }

  ////////////////////////////////////////////////////////////////
  // licenses
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>licenses</code> property.
   * @see #getLicenses
   * @see #setLicenses
   */
  public static final Property licenses = newProperty(1, new BSupervisorLicenses(), null);

  /**
   * Get the <code>licenses</code> property.
   * @see #licenses
   */
  public BSupervisorLicenses getLicenses() { return (BSupervisorLicenses)get(licenses); }

  /**
   * Set the <code>licenses</code> property.
   * @see #licenses
   */
  public void setLicenses(BSupervisorLicenses v) { set(licenses, v, null); }

  ////////////////////////////////////////////////////////////////
  // pollScheduler
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>pollScheduler</code> property.
   * @see #getPollScheduler
   * @see #setPollScheduler
   */
  public static final Property pollScheduler = newProperty(0, new BStationPollScheduler(), null);

  /**
   * Get the <code>pollScheduler</code> property.
   * @see #pollScheduler
   */
  public BStationPollScheduler getPollScheduler() { return (BStationPollScheduler)get(pollScheduler); }

  /**
   * Set the <code>pollScheduler</code> property.
   * @see #pollScheduler
   */
  public void setPollScheduler(BStationPollScheduler v) { set(pollScheduler, v, null); }

  ////////////////////////////////////////////////////////////////
  // deviceRebootTimeout
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>deviceRebootTimeout</code> property.
   * @see #getDeviceRebootTimeout
   * @see #setDeviceRebootTimeout
   */
  public static final Property deviceRebootTimeout = newProperty(0, 600, BFacets.make(BFacets.make(BFacets.make("units", BUnit.getUnit("second")), BFacets.make("min", 0)), BFacets.make("max", Integer.MAX_VALUE)));

  /**
   * Get the <code>deviceRebootTimeout</code> property.
   * @see #deviceRebootTimeout
   */
  public int getDeviceRebootTimeout() { return getInt(deviceRebootTimeout); }

  /**
   * Set the <code>deviceRebootTimeout</code> property.
   * @see #deviceRebootTimeout
   */
  public void setDeviceRebootTimeout(int v) { setInt(deviceRebootTimeout, v, null); }

  ////////////////////////////////////////////////////////////////
  // stationShutdownTimeout
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>stationShutdownTimeout</code> property.
   * @see #getStationShutdownTimeout
   * @see #setStationShutdownTimeout
   */
  public static final Property stationShutdownTimeout = newProperty(0, 180, BFacets.make(BFacets.make(BFacets.make("units", BUnit.getUnit("second")), BFacets.make("min", 0)), BFacets.make("max", Integer.MAX_VALUE)));

  /**
   * Get the <code>stationShutdownTimeout</code> property.
   * @see #stationShutdownTimeout
   */
  public int getStationShutdownTimeout() { return getInt(stationShutdownTimeout); }

  /**
   * Set the <code>stationShutdownTimeout</code> property.
   * @see #stationShutdownTimeout
   */
  public void setStationShutdownTimeout(int v) { setInt(stationShutdownTimeout, v, null); }

//////////////////////////////////////////////////////////////////
// Action
//////////////////////////////////////////////////////////////////        

  /**
   * Slot for the <code>startBackup</code> action.
   * @see #startBackup()
   */
  public static final Action startBackup = newAction(0, null);

  /**
   * Invoke the <code>startBackup</code> action.
   * @see #startBackup
   */
  public BOrd startBackup() { return (BOrd)invoke(startBackup, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Return the <code>Type</code> for this object.
   */
  public Type getType() { return TYPE; }  
  /**
   * Must be initialized before serviceTypes further down, because static fields are initialized in
   * textual order and serviceTypes copies TYPE.
   */
  public static final Type TYPE = Sys.loadType(BProvisioningNiagaraNetworkExt.class);

  /**
   * The cast holds once the component is mounted, since isParentLegal admits only a
   * BNiagaraNetwork parent; updateStatus and doStartBackup instead find the network through a
   * service lookup.
   */
  public BNiagaraNetwork getNetwork() { return (BNiagaraNetwork)getParent(); }
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent c) { return c instanceof BNiagaraNetwork; }
  public void started() throws Exception
  {
    // The link is stored as a slot named "backupTrigger", so this check keeps a restart from
    // adding a second link from the schedule's trigger to startBackup.
    if (getSlot("backupTrigger") == null)
    {
      linkTo("backupTrigger", getBackupSchedule(), BTriggerSchedule.trigger, startBackup);
    }
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public void changed(Property prop, Context cx)
  {
    // Changes that arrive before the component is running, for example while its properties are
    // first being set, are ignored.
    if (!isRunning()) return;
    // Only the enabled property affects status here; the fault bit is recomputed as part of the
    // same update.
    if (prop == enabled)
    {
      updateStatus();
    }
  }

////////////////////////////////////////////////////////////////
// BAbstractService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return serviceTypes; }
  private static final Type[] serviceTypes = new Type[] { TYPE };

  public void serviceStarted()
  {
    // The flag makes the setup run once per start even if serviceStarted is called more than once;
    // serviceStopped clears it so the next start runs the setup again.
    if (serviceStarted) return;
    serviceStarted = true;

    try
    {
      // A successful lookup means both services exist, so the config fault is raised and the rest
      // of the setup is skipped. The three exceptions below all mean no ProvisioningService is
      // present, which is the normal path.
      Sys.getService(Sys.getType("provisioning:ProvisioningService"));
      configFail("Cannot have ProvisioningService and ProvisioningNiagaraNetworkExt on the same station");
      return;
    } 
    catch (TypeNotFoundException e) {}
    catch (ModuleNotFoundException e) {}
    catch (ServiceNotFoundException e) {}

    // Make sure the BatchJobService has been started.
    try
    {
      // Starting the BatchJobService here makes it ready before doStartBackup submits jobs to it.
      BBatchJobService bjservice = (BBatchJobService)
        Sys.getService(Sys.getType("batchJob:BatchJobService"));
      bjservice.serviceStarted();
    }
    catch (ServiceNotFoundException e)
    {
      // configFail does not return here, so the mix-ins, the channel and the software container
      // are still set up when the BatchJobService is missing.
      configFail("ProvisioningNiagaraNetworkExt requires that a BatchJobService be installed");
    }

    // Enables these mix-in types in this component space so they can be attached to components
    // such as the network's stations, which doStartBackup relies on when it calls getMixIn.
    BComponentSpace space = getComponentSpace();
    space.enableMixIn(BPlatformConnection.TYPE);
    space.enableMixIn(BStationProxy.TYPE);
    space.enableMixIn(BSoftwareStationExt.TYPE);
    space.enableMixIn(BBackupStationExt.TYPE);
    space.enableMixIn(BLicenseStationExt.TYPE);

    // The channel is added to the prototype registry under "niagaraProv", the same name
    // getInstallableRegistry uses for its lookup; the null check stops a second start from adding
    // a duplicate entry.
    BFoxChannelRegistry registry = BFoxChannelRegistry.getPrototype();
    if (registry.get("niagaraProv") == null)
    {
      registry.add("niagaraProv", new BNiagaraProvisioningChannel());
    }

    updateStatus();

    getSoftware().serviceStarted();
  }

  public void serviceStopped()
  {
    // Only the guard flag is reset; the enabled mix-ins and the registered channel stay in place.
    serviceStarted = false;
  }

  public final Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "provisioning");
  }

//////////////////////////////////////////////////////////////////
// Implementation
//////////////////////////////////////////////////////////////////        

  /**
   * Recomputes the disabled and fault bits of this service's status.
   * When they change, every platform connection and provisioning station
   * extension of the network's devices is asked to update its status.
   */
  public void updateStatus()
  {
    // Starts from the current bits so that status bits other than DISABLED and FAULT are kept.
    // Example: enabled with no fatal fault and current bits holding only DISABLED gives a result
    // of 0, which differs from the starting oldStatus of -1, so the change is pushed.
    int s = getStatus().getBits();
    if (!getEnabled()) s |= BStatus.DISABLED;
    else s &= ~BStatus.DISABLED;

    if (isFatalFault()) s |= BStatus.FAULT;
    else s &= ~BStatus.FAULT;

    // oldStatus, not the live status, decides whether devices are notified. The status is set
    // before the loop, but oldStatus is updated only after it.
    if (oldStatus != s)
    {
      setStatus(BStatus.make(s));
    }
    else
    {
      // return if the status didn't change since the previous check
      return;
    }

    // If the network service cannot be found, the exception leaves oldStatus unchanged, so the
    // next call retries the device updates.
    BNiagaraNetwork net = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    BDevice[] devices = net.getDevices();
    for (int i = 0; i < devices.length; i++)
    {
      BDeviceExt[] deviceExts = devices[i].getDeviceExts();
      for (int j = 0; j < deviceExts.length; j++)
      {
        // Skips every device extension that is neither a platform connection nor a provisioning
        // station extension.
        if (!(
          (deviceExts[j] instanceof BPlatformConnection) ||
          (deviceExts[j] instanceof BProvisioningStationExt)))
        {
          continue;
        }
        try
        {
          // Each failure is caught and printed on its own, so one failing extension does not stop
          // the others from updating or keep oldStatus from being recorded.
          deviceExts[j].updateStatus();
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
    }

    // Recorded only after every device has been visited, so an identical status on the next call
    // returns early without walking the devices again.
    oldStatus = s;
  }

  private boolean serviceStarted = false;

  /**
   * Builds a proxy session from the station's client connection settings: the station's remote
   * host, port, foxs flag, username and the plain password value. It does not use the station's
   * existing connection.
   */
  public static BFoxProxySession getFoxProxySession(BNiagaraStation station)
    throws Exception
  {
    BFoxClientConnection cc = station.getClientConnection();
    return BFoxProxySession.make(station.getRemoteHost(), cc.getPort(),
                                 cc.getUseFoxs(), cc.getUsername(),
                                 cc.getPassword().getValue());
  }

  /**
   * Runs when startBackup is invoked, including through the "backupTrigger" link from
   * backupSchedule. Every device in the network is cast to BNiagaraStation, so a device of any
   * other type makes the cast throw.
   */
  public BOrd doStartBackup(Context cx)
    throws Exception
  {
    BDevice[] devices = ((BNiagaraNetwork)
      Sys.getService(BNiagaraNetwork.TYPE)).getDevices();
    // Collects station names in a growable Array; trim returns an array sized to the element
    // count, which is cast to String[] for the job.
    Array stations = new Array(String.class);
    for (int i = 0; i < devices.length; i++)
    {
      BNiagaraStation station = (BNiagaraStation)devices[i];
      BBackupStationExt ext = (BBackupStationExt)
        station.getMixIn(BBackupStationExt.TYPE);
      if (ext != null && ext.getEnabled())
      {
        stations.add(station.getStationName());
      }
    }
    // Example: three stations, two of them with an enabled backup extension, give one job with
    // those two names and a single backup step. If no station qualifies, nothing is submitted and
    // BOrd.NULL is returned.
    if (stations.size() > 0)
    {
      BBatchJobService s = (BBatchJobService)
        Sys.getService(BBatchJobService.TYPE);
      BNiagaraNetworkJob job = new BNiagaraNetworkJob(
        (String[])stations.trim());
      job.addStep(new BProvisioningBackupStep());
      // The job is submitted through the service's submitJob action, and that action's return
      // value, an ord for the job, is passed back to the caller.
      return (BOrd)s.invoke(BBatchJobService.submitJobAction, job, cx);
    }
    return BOrd.NULL;
  }

  /**
   * Built on first use and then cached for the life of this object. The cast requires that this
   * component is reached through a fox session, and the channel is looked up by the same
   * "niagaraProv" name serviceStarted registers.
   */
  public ProvisioningRegistry getInstallableRegistry()
  {
    if (installableRegistry == null)
    {
      BFoxSession session = (BFoxSession)getSession();
      BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel)
        session.getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
      installableRegistry = new ProvisioningRegistry(channel);
    }
    return installableRegistry;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("provisioning.png");

  /**
   * Holds the registry that getInstallableRegistry creates lazily.
   */
  private ProvisioningRegistry installableRegistry = null;
  /**
   * Shared by the whole provisioningNiagara code as its common log.
   */
  public  static final Log     log       = Log.getLog("provisioningNiagara");

  /**
   * Holds the status bits last pushed to the devices; -1 means none have been pushed yet, so the
   * first computed status counts as a change.
   */
  private int oldStatus = -1;  

}
