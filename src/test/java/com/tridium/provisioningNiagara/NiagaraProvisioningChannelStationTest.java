/*
 * Calls the niagaraProv channel's station commands from a fox client session that is connected to
 * a Supervisor. The helper client starts the supervisor, connects jace1 to a simulated daemon
 * host, and serves the station over fox. It then opens a proxy session and returns that session's
 * niagaraProv channel. The tests compare the task listener messages, the station output and the
 * filesystem attributes with the host's state, and check that a hanging stop fails the command.
 */
package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BLocalHost;
import org.junit.jupiter.api.Test;

/** The niagaraProv channel's station commands from a client session of the supervisor. */
class NiagaraProvisioningChannelStationTest
{
  @Test
  void stationCommandsFromAClientSession() throws Exception
  {
    int daemonPort = Supervisor.port();
    DaemonHost host = Supervisor.host(daemonPort, "jace1");
    BNiagaraProvisioningChannel channel = client(daemonPort);
    List<String> tasks = new ArrayList<>();

    // Each command gets a listener that appends the task messages. The order of started, updated
    // and finished events builds the expected list checked below.
    channel.stopStation("jace1", null, listener(tasks));
    assertFalse(host.isRunning("jace1"));
    channel.startStation("jace1", null, listener(tasks));
    assertTrue(host.isRunning("jace1"));
    channel.saveStation("jace1", null, listener(tasks));
    assertNotNull(host.getStationValue("jace1", "lastSave", null));
    channel.killStation("jace1", null, listener(tasks));
    assertFalse(host.isRunning("jace1"));
    assertEquals("[Stopping station jace1, Stopping station jace1: done, idle, Starting station jace1, "
      + "Starting station jace1: done, running, Saving station jace1, Saving station jace1: done, running, "
      + "Killing station jace1, Killing station jace1: done, idle]", tasks.toString());

    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // Pipes the station output stream into the buffer. It must equal the host's own output record,
    // which ends with the save and kill lines produced by the commands above.
    try (InputStream out = channel.getStationOutput("jace1", false, false)) { FileUtil.pipe(out, text); }
    assertEquals(host.readOutput("jace1"), text.toString("UTF-8"));
    assertTrue(text.toString("UTF-8").endsWith("Station saved: jace1\nStation killed: jace1\n"));

    BFilesystemAttributes fs = channel.getFilesystemAttributes("jace1", new FilePath("!stations"));
    // The total space is the value the simulated host reports for !stations. An unknown station,
    // jace9, yields null rather than an exception.
    assertEquals(4194304, fs.getTotalSpace());
    assertNull(channel.getFilesystemAttributes("jace9", new FilePath("!stations")));
  }

  @Test
  void aStopThatNeverEndsFailsTheClientsCommand() throws Exception
  {
    int daemonPort = Supervisor.port();
    DaemonHost host = Supervisor.host(daemonPort, "jace1");
    // The host is made to hang on stop. The station is left in "stopping" status, which the last
    // assertion checks.
    host.setStationValue("jace1", "stopHangs", "true");
    BNiagaraProvisioningChannel channel = client(daemonPort);
    // sup is only assigned inside client, so the timeout can be set only after client has run.
    sup.ext.setStationShutdownTimeout(1);

    IOException e = assertThrows(IOException.class, () -> channel.stopStation("jace1", null, null));
    // With a shutdown timeout of 1 the stop is canceled. The client receives an IOException whose
    // cause carries the message "canceled".
    assertEquals("canceled", e.getCause().getMessage());
    assertEquals("stopping", host.getStationValue("jace1", "status", null));
  }

  /** The supervisor, its jace1 connected to the host, served over fox; the channel of a client session to it. */
  private BNiagaraProvisioningChannel client(int daemonPort) throws Exception
  {
    // Assigns the field so that callers can reach the supervisor's extension afterwards.
    sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    int foxPort = Supervisor.port();
    // Registers the supervisor station at the fox port, so the proxy session below connects to
    // this in-process station.
    BFoxSession.registerStation("localhost:" + foxPort, sup.station, null, null);
    BFoxSession session = (BFoxSession)BFoxProxySession.make(BLocalHost.INSTANCE, foxPort, Supervisor.USER, Supervisor.PASSWORD);
    // The channel is looked up by the name "niagaraProv", the same name the extension registers in
    // the fox channel prototype.
    return (BNiagaraProvisioningChannel)session.getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
  }

  private static DaemonSessionTaskListener listener(List<String> messages)
  {
    return new DaemonSessionTaskListener()
    {
      public void taskStarted(DaemonSessionTask task) { messages.add(task.getMessage()); }
      public void taskUpdated(DaemonSessionTask task) { messages.add(task.getMessage()); }
      public void taskFinished(DaemonSessionTask task) { messages.add(task.getMessage()); }
    };
  }

  /**
   * Set by client on each call and read by the stop test to change the extension's shutdown
   * timeout.
   */
  private Supervisor sup;
}
