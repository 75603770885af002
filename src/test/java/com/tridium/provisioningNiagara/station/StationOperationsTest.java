package com.tridium.provisioningNiagara.station;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.Supervisor;
import java.util.ArrayList;
import java.util.List;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.provisioningNiagara.ProvisioningNiagaraManager;
import javax.baja.provisioningNiagara.station.ProvisioningStationManager;
import javax.baja.sys.ActionInvokeException;
import org.junit.jupiter.api.Test;

/** R3: station operations through the ProvisioningStationManager and the station proxy. */
class StationOperationsTest
{
  @Test
  void pollStopStartAndRestartThroughTheManager() throws Exception
  {
    int daemonPort = Supervisor.port();
    DaemonHost host = Supervisor.host(daemonPort, "jace1");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    ProvisioningNiagaraManager pm = ProvisioningNiagaraManager.make(sup.station);
    ProvisioningStationManager mgr = pm.getStationManager(sup.station("jace1"));
    BStationProxy proxy = (BStationProxy)sup.station("jace1").getMixIn(BStationProxy.TYPE);

    mgr.poll(null, null);
    assertEquals(BStationStatus.running, mgr.getStationStatus());
    assertTrue(mgr.canRestart());
    assertTrue(proxy.getIsAutoStart());
    assertEquals(2, proxy.getNumCpus());
    assertTrue(proxy.getTotalPhysicalMemory() > proxy.getFreePhysicalMemory());
    assertNotNull(proxy.getFilesystemAttributes().get("home"));

    List<String> messages = new ArrayList<>();
    mgr.stopStation(listener(messages));
    assertFalse(host.isRunning("jace1"));
    assertTrue(messages.contains("Stopping station jace1"), messages.toString());
    mgr.startStation(listener(messages));
    assertTrue(host.isRunning("jace1"));

    mgr.restartStation();
    Supervisor.await(() -> host.readOutput("jace1").split("Station started").length == 4, "restart");
    assertTrue(host.isRunning("jace1"));
  }

  @Test
  void aStopThatNeverEndsTimesOut() throws Exception
  {
    int daemonPort = Supervisor.port();
    DaemonHost host = Supervisor.host(daemonPort, "jace1");
    host.setStationValue("jace1", "stopHangs", "true");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    sup.ext.setStationShutdownTimeout(1);
    ProvisioningStationManager mgr = ProvisioningNiagaraManager.make(sup.station).getStationManager(sup.station("jace1"));
    BStationProxy proxy = (BStationProxy)sup.station("jace1").getMixIn(BStationProxy.TYPE);

    long t0 = System.currentTimeMillis();
    assertThrows(ICancelHint.CanceledException.class, () -> mgr.stopStation(listener(new ArrayList<>())));
    assertTrue(System.currentTimeMillis() - t0 >= 1000);
    assertEquals("stopping", host.getStationValue("jace1", "status", null));

    ActionInvokeException e = assertThrows(ActionInvokeException.class, () -> proxy.invokeSync(BStationProxy.stopStationWithNotify, null, null));
    assertTrue(e.getMessage().endsWith("CanceledException: canceled"), e.getMessage());
  }

  static IPlatformOperationListener listener(List<String> messages)
  {
    return new IPlatformOperationListener()
    {
      public void message(String text) { messages.add(text); }
      public boolean isCanceled() { return false; }
    };
  }
}
