/*
 * Checks when the provisioning network extension starts and when it faults. Before startExt it
 * stays faulted as unlicensed and adds no mix-ins. After the start, every Niagara station,
 * including one added later, carries the seven provisioning mix-ins, and the niagaraProv fox
 * channel is registered. Two further tests build a supervisor station with a modified Services
 * folder, call serviceStarted directly, and read the resulting fault cause.
 */
package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioning.BProvisioningService;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import com.tridium.provisioningNiagara.bootstrap.BDeviceBootstrapExt;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.provisioningNiagara.template.BTemplateStationExt;
import com.tridium.sys.BStationMain;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import org.junit.jupiter.api.Test;

/** The network extension's start, behind the host's licence check. */
class NetworkExtStartTest
{
  /**
   * The mix-in types each station is expected to carry once the extension has started, checked
   * against every station in the first test.
   */
  static final Type[] MIX_INS = { BPlatformConnection.TYPE, BStationProxy.TYPE, BSoftwareStationExt.TYPE,
    BBackupStationExt.TYPE, BLicenseStationExt.TYPE, BTemplateStationExt.TYPE, BDeviceBootstrapExt.TYPE };

  @Test
  void hostRefusesTheLicenceThenTheStartEnablesTheMixIns() throws Exception
  {
    // Without startExt the extension is faulted with an "unlicensed" cause, and jace1 has no
    // platform connection mix-in yet.
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port());
    assertTrue(sup.ext.getStatus().isFault());
    assertTrue(sup.ext.getFaultCause().startsWith("unlicensed"), sup.ext.getFaultCause());
    assertNull(sup.station("jace1").getMixIn(BPlatformConnection.TYPE));

    sup.startExt();
    for (BNiagaraStation s : sup.network.getChildren(BNiagaraStation.class))
      for (Type t : MIX_INS)
      {
        BComponent mixIn = s.getMixIn(t);
        assertNotNull(mixIn, t + " on " + s.getName());
        assertTrue(mixIn.isRunning());
        // Each mix-in is named by joining its module name and type name with "_".
        assertEquals(t.getModuleName() + "_" + t.getTypeName(), mixIn.getName());
      }
    assertTrue(BFoxChannelRegistry.getPrototype().get("niagaraProv") instanceof BNiagaraProvisioningChannel);
    Supervisor.await(() -> sup.ext.getSoftware().getLoaded(), "the software container to load");

    // a station added later gets the mix-ins too
    sup.network.add("jace3", new BNiagaraStation());
    assertNotNull(sup.station("jace3").getMixIn(BSoftwareStationExt.TYPE));
  }

  @Test
  void withoutBatchJobServiceTheExtensionIsConfigFaulted() throws Exception
  {
    BStation station = BStationMain.makeSupervisor();
    ((BComponent)station.get("Services")).remove("BatchJobService");
    Sys.setStation(station);
    station.start();
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
    ext.serviceStarted();
    assertTrue(ext.whenServiceStarted().isCompletedExceptionally());
    assertTrue(ext.getFaultCause().contains("requires that a BatchJobService"), ext.getFaultCause());
  }

  @Test
  void beside_aProvisioningServiceTheExtensionIsFaulted() throws Exception
  {
    BStation station = BStationMain.makeSupervisor();
    ((BComponent)station.get("Services")).add("ProvisioningService", new BProvisioningService());
    Sys.setStation(station);
    station.start();
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
    ext.serviceStarted();
    assertTrue(ext.getStatus().isFault());
    assertTrue(ext.getFaultCause().startsWith("Cannot have ProvisioningService"), ext.getFaultCause());
  }
}
