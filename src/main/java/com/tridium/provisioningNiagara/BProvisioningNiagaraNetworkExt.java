/*
 * A Niagara service that must sit directly under a BNiagaraNetwork and brings up station
 * provisioning for it. Startup runs in two phases: serviceStarted checks that no
 * ProvisioningService is present and that a BatchJobService exists, then waits for that service's
 * start future before enabling the provisioning mix-in types, registering the niagaraProv fox
 * channel, refreshing status and starting the software container. The result of startup is
 * published through the whenServiceStarted future. Any change in this service's status is pushed
 * to every platform connection and provisioning station extension on the network's devices.
 */
package com.tridium.provisioningNiagara;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import com.tridium.provisioningNiagara.bootstrap.BDeviceBootstrapExt;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.license.BSupervisorLicenses;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.provisioningNiagara.software.ProvisioningRegistry;
import com.tridium.provisioningNiagara.station.BStationPollScheduler;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.provisioningNiagara.template.BTemplateStationExt;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.fox.BFoxProxySession;
import javax.baja.license.Feature;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.units.BUnit;

@NiagaraType
@NiagaraProperties
({
  // software is flagged read-only and transient, licenses only read-only; both timeouts are whole
  // seconds limited to 0..Integer.MAX_VALUE, defaulting to 600 and 180.
  @NiagaraProperty(
    name = "software",
    type = "provisioningNiagara:SoftwareContainer",
    defaultValue = "new BSoftwareContainer()",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "licenses",
    type = "provisioningNiagara:SupervisorLicenses",
    defaultValue = "new BSupervisorLicenses()",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "pollScheduler",
    type = "provisioningNiagara:StationPollScheduler",
    defaultValue = "new BStationPollScheduler()"
  ),
  @NiagaraProperty(
    name = "deviceRebootTimeout",
    type = "int",
    defaultValue = "600",
    facets = {
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"second\")"),
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")
    }
  ),
  @NiagaraProperty(
    name = "stationShutdownTimeout",
    type = "int",
    defaultValue = "180",
    facets = {
      @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"second\")"),
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.MAX", value = "Integer.MAX_VALUE")
    }
  )
})
public class BProvisioningNiagaraNetworkExt extends BAbstractService {

  // The cast holds whenever the component is parented, because isParentLegal rejects any other
  // parent type.
  public BNiagaraNetwork getNetwork() {return (BNiagaraNetwork)getParent();}

  @Override
  public boolean isParentLegal(BComponent parent) {
    return parent instanceof BNiagaraNetwork;
  }
  
  @Override
  public void changed(Property property, Context context) {
    // Property changes before the service is running are ignored, so no status work happens while
    // the component tree is still loading.
    if (!isRunning())
      return;

    // Only the enabled slot matters here; toggling it recomputes status, which can then fan out to
    // the device extensions.
    if (property == enabled)
      updateStatus();
  }
  
  @Override
  public Type[] getServiceTypes() { return serviceTypes; }

  @Override
  public void serviceStarted() {
    // Repeated start callbacks return at once, so the channel registration and the mix-in enabling
    // run once per start.
    if (serviceStarted) {
      return;
    }

    serviceStarted = true;

    // A successful lookup means a ProvisioningService is installed. A missing type, module or
    // service is the normal case and simply falls through to the next check.
    try {
      // Should not run in the presence of BProvisioningService
      Sys.getService(Sys.getType("provisioning:ProvisioningService"));
      configFail("Cannot have ProvisioningService and ProvisioningNiagaraNetworkExt on the same station");
      // Completed normally rather than exceptionally, so waiters are released while the component
      // stays in its config-fault state.
      whenServiceStarted().complete(null);
      return;
    } catch (TypeNotFoundException | ModuleNotFoundException | ServiceNotFoundException ignore) {}

    // backupSchedule is not a declared property; it is only looked up to warn when an older
    // dynamic slot is still present.
    if (getProperty("backupSchedule") != null)
      Logger.getLogger("provisioningNiagara").warning("ProvisioningNiagaraNetworkExt backup schedule is deprecated, and will not trigger backups");

    try {
      Sys.getService(Sys.getType("batchJob:BatchJobService"));
    } catch (ServiceNotFoundException e) {
      // Without a BatchJobService the component is put in fault and the start future fails with
      // the lookup exception.
      configFail("ProvisioningNiagaraNetworkExt requires that a BatchJobService be installed");
      whenServiceStarted().completeExceptionally(e);
      return;
    }

    // Looked up again now that the previous check proved it exists.
    BBatchJobService batch = (BBatchJobService)Sys.getService(Sys.getType("batchJob:BatchJobService"));
    batch.whenServiceStarted().exceptionally((e) -> {
      whenServiceStarted().completeExceptionally(e);
      configFail("ProvisioningNiagaraNetworkExt startup FAILED: BatchJobService not started successfully");
      Logger.getLogger("provisioningNiagara").log(Level.SEVERE, "BatchJobService not started successfully", e);
      // Rethrowing keeps the chain failed, so the following stage is skipped; returning normally
      // from exceptionally would have run it with a null value.
      throw new CompletionException(e);
    }).thenApplyAsync((ignore) -> {
      // Runs asynchronously, on the default async executor, only after the BatchJobService has
      // started, so the rest of startup is off the thread that called serviceStarted.
      try {
        BComponentSpace space = getComponentSpace();
        // Lets each listed provisioning type be used as a mix-in within this station's component
        // space.
        space.enableMixIn(BPlatformConnection.TYPE);
        space.enableMixIn(BStationProxy.TYPE);
        space.enableMixIn(BSoftwareStationExt.TYPE);
        space.enableMixIn(BBackupStationExt.TYPE);
        space.enableMixIn(BLicenseStationExt.TYPE);
        space.enableMixIn(BTemplateStationExt.TYPE);
        space.enableMixIn(BDeviceBootstrapExt.TYPE);

        // Checked first so a second start does not try to add the same channel name to the shared
        // prototype again.
        if (BFoxChannelRegistry.getPrototype().get("niagaraProv") == null)
          BFoxChannelRegistry.getPrototype().add("niagaraProv", new BNiagaraProvisioningChannel());

        updateStatus();
        // Software is started only after status is current and the mix-ins are enabled.
        getSoftware().serviceStarted();
        // The future completes only once every step above has succeeded; any throwable goes to the
        // catch, which faults the component and fails the future instead.
        whenServiceStarted().complete(null);
        Logger.getLogger("provisioningNiagara").log(Level.INFO, "Provisioning Network Extension Startup Complete");
      }
      catch (Throwable e) {
        configFail("ProvisioningNiagaraNetworkExt startup FAILED");
        Logger.getLogger("provisioningNiagara").log(Level.SEVERE, "ProvisioningNiagaraNetworkExt startup FAILED", e);
        whenServiceStarted().completeExceptionally(e);
      }
      // The value of this stage is never read.
      return null;
    });
  }

  @Override
  public void serviceStopped() {
    // Clearing the flag lets the next serviceStarted run the full startup again; the start future
    // itself is not replaced.
    serviceStarted = false;
  }

  public final Feature getLicenseFeature() {
    // Looked up from the license manager on every call, using vendor tridium and feature
    // provisioning.
    return Sys.getLicenseManager().getFeature("tridium", "provisioning");
  }

  // Returning true pairs with the whenServiceStarted future, which this class completes itself
  // once asynchronous startup finishes.
  @Override
  public boolean completesStarted() { return true; }

  @Override
  public CompletableFuture<Void> whenServiceStarted() { return whenServiceStarted; }

  // Status bits are compared before and after the base recompute. Only an actual change, for
  // example fault to ok, triggers the walk over every device extension.
  @Override
  public void updateStatus() {
    int oldStatus = getStatus().getBits();
    super.updateStatus();
    int newStatus = getStatus().getBits();
    if (oldStatus != newStatus)
      updateStatusForAllProvisioningExtensions();
  }

  // Finds the network through the service registry rather than getNetwork; if no NiagaraNetwork
  // service is registered it returns without doing anything.
  private void updateStatusForAllProvisioningExtensions() {
    BNiagaraNetwork nn = null;
    try {
      nn = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    } catch (ServiceNotFoundException ignore) {}

    if (nn == null) return;

    for (BDevice device : nn.getDevices()) {
      for (BDeviceExt ext : device.getDeviceExts()) {
        // Each extension is updated on its own, so one that throws is logged to stderr and the
        // loop carries on with the rest.
        if (ext instanceof BPlatformConnection || ext instanceof BProvisioningStationExt)
          try {ext.updateStatus();} catch (Throwable e) {e.printStackTrace();}
      }
    }
  }

  // Opens a new proxy session to the station's remote host using its client connection's port,
  // foxs setting and credentials; the caller receives the new session.
  public static BFoxProxySession getFoxProxySession(BNiagaraStation station) throws Exception {
    BFoxClientConnection clientConnection = station.getClientConnection();
    BFoxSession s = (BFoxSession)BFoxProxySession.make(station.getRemoteHost(), clientConnection.getPort(), clientConnection.getUseFoxs(), clientConnection.getCredentials());
    // The connection is set as its own authentication client before the session is returned.
    s.getConnection().setAuthenticationClient(s.getConnection());
    return s;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningNiagaraNetworkExt.class);
  
  // Built lazily on first call and cached in the field afterwards.
  public ProvisioningRegistry getInstallableRegistry() {
    if (installableRegistry == null) {
      BFoxSession session = (BFoxSession)getSession();
      // Assumes this component's session is a BFoxSession whose connection carries a niagaraProv
      // channel of the provisioning channel type; otherwise the casts fail.
      BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel)session.getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
      installableRegistry = new ProvisioningRegistry(channel);
    }
    
    return installableRegistry;
  }

  @Override
  public BIcon getIcon() { return icon; }

  // The service is registered only under its own type.
  private static final Type[] serviceTypes = { BProvisioningNiagaraNetworkExt.TYPE };
  private static final BIcon icon = BIcon.std("provisioning.png");
  // Null until getInstallableRegistry first runs.
  private ProvisioningRegistry installableRegistry = null;
  // Start-once guard that serviceStarted checks and serviceStopped clears.
  private boolean serviceStarted = false;
  // A single future per instance; completing it again after it has finished has no effect.
  private CompletableFuture<Void> whenServiceStarted = new CompletableFuture<>();

  // Default Properties and Accessors
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "software"

  /**
   * Slot for the {@code software} property.
   * @see #getSoftware
   * @see #setSoftware
   */
  public static final Property software = newProperty(Flags.READONLY | Flags.TRANSIENT, new BSoftwareContainer(), null);

  /**
   * Get the {@code software} property.
   * @see #software
   */
  public BSoftwareContainer getSoftware() { return (BSoftwareContainer)get(software); }

  /**
   * Set the {@code software} property.
   * @see #software
   */
  public void setSoftware(BSoftwareContainer v) { set(software, v, null); }

  //endregion Property "software"

  //region Property "licenses"

  /**
   * Slot for the {@code licenses} property.
   * @see #getLicenses
   * @see #setLicenses
   */
  public static final Property licenses = newProperty(Flags.READONLY, new BSupervisorLicenses(), null);

  /**
   * Get the {@code licenses} property.
   * @see #licenses
   */
  public BSupervisorLicenses getLicenses() { return (BSupervisorLicenses)get(licenses); }

  /**
   * Set the {@code licenses} property.
   * @see #licenses
   */
  public void setLicenses(BSupervisorLicenses v) { set(licenses, v, null); }

  //endregion Property "licenses"

  //region Property "pollScheduler"

  /**
   * Slot for the {@code pollScheduler} property.
   * @see #getPollScheduler
   * @see #setPollScheduler
   */
  public static final Property pollScheduler = newProperty(0, new BStationPollScheduler(), null);

  /**
   * Get the {@code pollScheduler} property.
   * @see #pollScheduler
   */
  public BStationPollScheduler getPollScheduler() { return (BStationPollScheduler)get(pollScheduler); }

  /**
   * Set the {@code pollScheduler} property.
   * @see #pollScheduler
   */
  public void setPollScheduler(BStationPollScheduler v) { set(pollScheduler, v, null); }

  //endregion Property "pollScheduler"

  //region Property "deviceRebootTimeout"

  /**
   * Slot for the {@code deviceRebootTimeout} property.
   * @see #getDeviceRebootTimeout
   * @see #setDeviceRebootTimeout
   */
  public static final Property deviceRebootTimeout = newProperty(0, 600, BFacets.make(BFacets.make(BFacets.make(BFacets.UNITS, BUnit.getUnit("second")), BFacets.make(BFacets.MIN, 0)), BFacets.make(BFacets.MAX, Integer.MAX_VALUE)));

  /**
   * Get the {@code deviceRebootTimeout} property.
   * @see #deviceRebootTimeout
   */
  public int getDeviceRebootTimeout() { return getInt(deviceRebootTimeout); }

  /**
   * Set the {@code deviceRebootTimeout} property.
   * @see #deviceRebootTimeout
   */
  public void setDeviceRebootTimeout(int v) { setInt(deviceRebootTimeout, v, null); }

  //endregion Property "deviceRebootTimeout"

  //region Property "stationShutdownTimeout"

  /**
   * Slot for the {@code stationShutdownTimeout} property.
   * @see #getStationShutdownTimeout
   * @see #setStationShutdownTimeout
   */
  public static final Property stationShutdownTimeout = newProperty(0, 180, BFacets.make(BFacets.make(BFacets.make(BFacets.UNITS, BUnit.getUnit("second")), BFacets.make(BFacets.MIN, 0)), BFacets.make(BFacets.MAX, Integer.MAX_VALUE)));

  /**
   * Get the {@code stationShutdownTimeout} property.
   * @see #stationShutdownTimeout
   */
  public int getStationShutdownTimeout() { return getInt(stationShutdownTimeout); }

  /**
   * Set the {@code stationShutdownTimeout} property.
   * @see #stationShutdownTimeout
   */
  public void setStationShutdownTimeout(int v) { setInt(stationShutdownTimeout, v, null); }

  //endregion Property "stationShutdownTimeout"

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private static final Logger logger = Logger.getLogger("provisioningNiagara");
}
