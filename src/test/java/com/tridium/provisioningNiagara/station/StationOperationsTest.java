/*
 * Tests station control through ProvisioningStationManager and BStationProxy, each against a host
 * reached through a connected daemon. The first test polls, then stops, starts and restarts,
 * counting starts in the host's station output. The second sets host flags that disable restart
 * and reboot, checks that the proxy refuses both, writes start and log settings, and then reboots
 * once the host id differs. The third makes a stop hang so that the stop is cancelled at the
 * supervisor's shutdown timeout. The last shows a proxy polling without a platform connection
 * mix-in.
 */
package com.tridium.provisioningNiagara.station;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.sys.Nre;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.baja.file.FileUtil;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.provisioningNiagara.ProvisioningNiagaraManager;
import javax.baja.provisioningNiagara.station.ProvisioningStationManager;
import javax.baja.sys.ActionInvokeException;
import org.junit.jupiter.api.Test;

/** Station operations through the ProvisioningStationManager and the station proxy. */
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

    // Polling first fills the proxy's status and host properties; the assertions below read them.
    mgr.poll(null, null);
    assertEquals(BStationStatus.running, mgr.getStationStatus());
    assertTrue(proxy.getIsAutoStart());
    assertEquals(2, proxy.getNumCpus());
    assertTrue(proxy.getTotalPhysicalMemory() > proxy.getFreePhysicalMemory());
    assertNotNull(proxy.getFilesystemAttributes().get("home"));

    List<String> messages = new ArrayList<>();
    // listener() collects the progress messages and never cancels.
    mgr.stopStation(listener(messages));
    assertFalse(host.isRunning("jace1"));
    assertTrue(messages.contains("Stopping station jace1"), messages.toString());
    mgr.startStation(listener(messages));
    assertTrue(host.isRunning("jace1"));

    mgr.poll(null, null);
    assertTrue(mgr.canRestart());
    mgr.restartStation();
    // Four parts mean three occurrences of "Station started": the initial start, the start after
    // the stop, and the restart.
    Supervisor.await(() -> host.readOutput("jace1").split("Station started").length == 4, "restart");
    assertTrue(host.isRunning("jace1"));
  }

  @Test
  void proxyActionsFollowTheHostsRules() throws Exception
  {
    int daemonPort = Supervisor.port();
    DaemonHost host = Supervisor.host(daemonPort, "jace1");
    // The host forbids restart and reports the supervisor's own host id; with that id the proxy
    // disables reboot, and both actions then throw.
    host.set("allowStationRestart", "false");
    host.set("hostId", Nre.getHostId());
    // A 5000 ms reboot keeps the host down long enough for the poll made right after the reboot to
    // find it down.
    host.set("rebootMillis", "5000");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    BStationProxy proxy = (BStationProxy)sup.station("jace1").getMixIn(BStationProxy.TYPE);
    // The synchronous poll updates the enabled flags before they are checked.
    proxy.invokeSync(BStationProxy.pollWithNotify, null, null);
    assertFalse(proxy.getIsRestartEnabled());
    assertFalse(proxy.getIsRebootEnabled());
    assertThrows(IllegalStateException.class, () -> proxy.doRestartStation(null));
    assertThrows(IllegalStateException.class, () -> proxy.doRebootHost());

    proxy.setIsAutoStart(false);
    proxy.updateStartSettings();
    proxy.setLogBufferSize(1000);
    proxy.updateLogBufferSize();
    // The thread dump shows up asynchronously in the station output, hence the wait.
    proxy.dumpThreads();
    Supervisor.await(() -> host.readOutput("jace1").contains("Thread dump for station jace1"), "thread dump");
    assertEquals("false", host.getStationValue("jace1", "autoStart", null));
    assertEquals("1000", host.getStationValue("jace1", "logBufferSize", null));
    try (InputStream out = proxy.getStationOutput(false, false))
    {
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      FileUtil.pipe(out, text);
      assertTrue(text.toString("UTF-8").startsWith("Station started: jace1"), text.toString("UTF-8"));
    }

    // With a host id different from the supervisor's, the next poll allows reboot.
    host.set("hostId", "Linux-x86-other");
    proxy.invokeSync(BStationProxy.pollWithNotify, null, null);
    String boot = host.get("sessionTimestamp", null);
    proxy.rebootHost();
    Supervisor.await(() -> !boot.equals(host.get("sessionTimestamp", null)), "reboot");
    assertFalse(host.isRunning("jace1"));
    proxy.invokeSync(BStationProxy.pollWithNotify, null, null);
    assertTrue(proxy.getStatus().isDown(), proxy.getStatus().toString());
    assertEquals(BStationStatus.unknown, proxy.getStationStatus());
  }

  @Test
  void aStopThatNeverEndsTimesOut() throws Exception
  {
    int daemonPort = Supervisor.port();
    DaemonHost host = Supervisor.host(daemonPort, "jace1");
    host.setStationValue("jace1", "stopHangs", "true");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    // Timeout of 1 here; the test then checks that the cancelled stop took at least 1000 ms.
    sup.ext.setStationShutdownTimeout(1);
    ProvisioningStationManager mgr = ProvisioningNiagaraManager.make(sup.station).getStationManager(sup.station("jace1"));
    BStationProxy proxy = (BStationProxy)sup.station("jace1").getMixIn(BStationProxy.TYPE);

    long t0 = System.currentTimeMillis();
    assertThrows(ICancelHint.CanceledException.class, () -> mgr.stopStation(listener(new ArrayList<>())));
    assertTrue(System.currentTimeMillis() - t0 >= 1000);
    // The station is left in stopping, since the stop never ends on its own.
    assertEquals("stopping", host.getStationValue("jace1", "status", null));

    // Through the proxy action, the same cancellation comes back as an ActionInvokeException whose
    // message ends with the cancel message.
    ActionInvokeException e = assertThrows(ActionInvokeException.class, () -> proxy.invokeSync(BStationProxy.stopStationWithNotify, null, null));
    assertTrue(e.getMessage().endsWith("CanceledException: canceled"), e.getMessage());
  }

  @Test
  void aStationWithoutAPlatformConnectionStillPolls() throws Exception
  {
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    BNiagaraStation station = sup.station("jace1");
    // With the platform connection mix-in removed, a poll cannot reach a daemon, and the proxy
    // reports that as its fault cause.
    station.remove(station.getMixIn(BPlatformConnection.TYPE));
    BStationProxy proxy = (BStationProxy)station.getMixIn(BStationProxy.TYPE);
    proxy.updateStatus();
    proxy.invokeSync(BStationProxy.pollWithNotify, null, null);
    assertEquals("No platform connection mix-in", proxy.getFaultCause());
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
