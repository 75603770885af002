/*
 * Runs BNiagaraNetworkJob reboot jobs against simulated daemon hosts and checks the outcome per
 * station and per host. Each test creates the hosts first and captures their session timestamps.
 * It then starts a Supervisor and connects stations to the host ports with sup.connect. Finally it
 * submits a job and awaits completion, where a changed timestamp shows that a host rebooted. The
 * tests also cover the public ProvisioningNiagaraManager lookups, reboot timeouts, unoperational
 * connections and cancellation.
 */
package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.software.BRebootJobStep;
import java.util.Arrays;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.job.BJobState;
import javax.baja.job.JobLogItem;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.provisioningNiagara.BNiagaraNetworkJobPrototype;
import javax.baja.provisioningNiagara.ProvisioningNiagaraManager;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;

/** Provisioning batch jobs with a reboot step, and the public API. */
class NiagaraNetworkJobTest
{
  @Test
  void aPrototypeJobRebootsTheHostsOfTheStationsWithEnabledExtensions() throws Exception
  {
    // The daemon hosts listen on p1 and p2. The stations' declared addresses use other fresh
    // ports, and sup.connect is what ties each station to its host.
    int p1 = Supervisor.port(), p2 = Supervisor.port();
    DaemonHost h1 = Supervisor.host(p1, "jace1"), h2 = Supervisor.host(p2, "jace2");
    String t1 = h1.get("sessionTimestamp", ""), t2 = h2.get("sessionTimestamp", "");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port(),
      "jace3=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", p1, Supervisor.USER, Supervisor.PASSWORD);
    // jace2's connection is set secure, so the job runs over one plain and one secure connection.
    sup.connect("jace2", p2, Supervisor.USER, Supervisor.PASSWORD).setSecure(true);
    // Disabling every provisioning extension on jace3 leaves it out of the job's devices. The
    // getStationState null assertion below relies on this.
    for (BProvisioningStationExt e : sup.station("jace3").getChildren(BProvisioningStationExt.class)) e.setEnabled(false);

    ProvisioningNiagaraManagerImpl api = (ProvisioningNiagaraManagerImpl)ProvisioningNiagaraManager.make(sup.station);
    assertSame(sup.network, api.getDeviceNetwork());
    assertSame(sup.station("jace2"), api.getStationDevice("jace2"));
    assertNotNull(api.getBackupManager());
    assertNotNull(api.getStationManager(api.getStationDevice("jace1")));

    BNiagaraNetworkJobPrototype proto = new BNiagaraNetworkJobPrototype();
    ((BNiagaraNetworkJob)proto.getJobPrototype()).addStep(new BRebootJobStep());
    BNiagaraNetworkJob job = (BNiagaraNetworkJob)proto.submit();
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    assertEquals(BJobState.success, job.getJobState());
    assertEquals(BJobState.success, job.getStationState("jace1"));
    assertEquals(BJobState.success, job.getStationState("jace2"));
    assertNull(job.getStationState("jace3"), "no enabled extension: not a batch device");
    assertNotEquals(t1, h1.get("sessionTimestamp", ""));
    assertNotEquals(t2, h2.get("sessionTimestamp", ""));
  }

  @Test
  void aHostThatDoesNotComeBackTimesOutAndAnUnoperationalConnectionFails() throws Exception
  {
    int p1 = Supervisor.port(), p2 = Supervisor.port();
    // A reboot delay of 600000 on jace1 combined with setDeviceRebootTimeout(1) makes jace1's
    // reboot time out.
    Supervisor.host(p1, "jace1").set("rebootMillis", "600000");
    Supervisor.host(p2, "jace2");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port()).startExt();
    sup.ext.setDeviceRebootTimeout(1);
    sup.connect("jace1", p1, Supervisor.USER, Supervisor.PASSWORD);
    // A wrong password followed by doPing leaves jace2's platform connection unoperational before
    // the job starts.
    sup.connect("jace2", p2, Supervisor.USER, "wrong").doPing();

    BNiagaraNetworkJob job = new BNiagaraNetworkJob(new String[] { "jace1", "jace2" });
    BRebootJobStep step = new BRebootJobStep();
    job.addStep(step);
    job.submit(null);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    assertEquals(BJobState.failed, job.getStationState("jace1"));
    assertEquals(BJobState.failed, job.getStationState("jace2"));
    Lexicon lex = Lexicon.make("provisioningNiagara");
    assertLogged(step, "jace1", lex.getText("ProvisioningJob.stationRebootTimeout", new Object[] { "jace1" }));
    // The expected text is formatted with an empty detail, and its trailing ": " is removed.
    // startsWith then matches the logged message whatever detail follows.
    assertLogged(step, "jace2", lex.getText("AbstractSoftwareStep.platformConnUnoperational", new Object[] { "jace2", "" })
      .replaceAll(": $", ""));
  }

  @Test
  void cancelingTheJobStopsTheRebootWaitAndTheStationsNotReached() throws Exception
  {
    int p1 = Supervisor.port(), p2 = Supervisor.port();
    DaemonHost h1 = Supervisor.host(p1, "jace1"), h2 = Supervisor.host(p2, "jace2");
    h1.set("rebootMillis", "600000");
    String t1 = h1.get("sessionTimestamp", ""), t2 = h2.get("sessionTimestamp", "");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", p1, Supervisor.USER, Supervisor.PASSWORD);
    sup.connect("jace2", p2, Supervisor.USER, Supervisor.PASSWORD);

    BNiagaraNetworkJob job = new BNiagaraNetworkJob(new String[] { "jace1", "jace2" });
    job.addStep(new BRebootJobStep());
    job.submit(null);
    // Waits until jace1's timestamp changes, which means its reboot has begun. The cancel then
    // lands while the job waits on a host that stays down for 600000.
    Supervisor.await(() -> !t1.equals(h1.get("sessionTimestamp", "")), "the reboot");
    job.cancel();
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    assertEquals(BJobState.canceled, job.getJobState());
    // jace2 was not yet reached when the job was canceled: its state is canceled and its timestamp
    // is unchanged, so it never rebooted.
    assertEquals(BJobState.canceled, job.getStationState("jace2"));
    assertEquals(t2, h2.get("sessionTimestamp", ""));
  }

  /**
   * Looks up the step's child named after the station as its device step details. Asserts that
   * some FAILED log item starts with text, and prints all items on failure.
   */
  private static void assertLogged(BRebootJobStep step, String station, String text)
  {
    BDeviceStepDetails d = (BDeviceStepDetails)step.get(station);
    JobLogItem[] items = d.log().getItems();
    assertTrue(Arrays.stream(items).anyMatch(i -> i.getId() == JobLogItem.FAILED && i.getMessage().startsWith(text)),
      Arrays.toString(items));
  }
}
