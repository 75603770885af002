package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.platform.daemon.DaemonSessionListener;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.baja.naming.BHost;
import org.junit.jupiter.api.Test;

/** Each station's platform connection to its host's platform daemon. */
class PlatformConnectionTest
{
  @Test
  void connectsPingsAndShowsOk() throws Exception
  {
    // The daemon port is taken first so the host exists before the supervisor starts; every port()
    // value is unique within the run.
    int daemonPort = Supervisor.port();
    Supervisor.host(daemonPort, "jace1");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    BBackupStationExt backup = (BBackupStationExt)sup.station("jace1").getMixIn(BBackupStationExt.TYPE);
    // Until connect gives the platform connection credentials, the backup mix-in on the same
    // station reports fault.
    assertTrue(backup.getStatus().isFault(), "no user name yet: " + backup.getStatus());

    BPlatformConnection conn = sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    conn.doPing();
    assertTrue(conn.getStatus().isOk(), conn.getStatus() + " " + conn.getFaultCause());
    assertTrue(conn.getDaemonSession().isConnected());
    assertFalse(conn.getHealth().inFailure());
    // updateStatus is called explicitly so the backup mix-in re-reads the connection that is now
    // ok.
    backup.updateStatus();
    assertTrue(backup.getStatus().isOk(), backup.getStatus() + " " + backup.getFaultCause());
  }

  @Test
  void aHostThatDoesNotAnswerIsDownAndRefusedCredentialsFault() throws Exception
  {
    int daemonPort = Supervisor.port();
    // This host runs no station and serves only jace2's wrong-password case. jace1 is pointed at a
    // fresh port with no host at all, which shows as down rather than fault.
    Supervisor.host(daemonPort, null);
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port()).startExt();

    BPlatformConnection gone = sup.connect("jace1", Supervisor.port(), Supervisor.USER, Supervisor.PASSWORD);
    gone.doPing();
    assertTrue(gone.getStatus().isDown(), gone.getStatus().toString());

    BPlatformConnection refused = sup.connect("jace2", daemonPort, Supervisor.USER, "wrong");
    refused.doPing();
    assertTrue(refused.getStatus().isFault(), refused.getStatus().toString());
    // A refused login is a fault, not down, and its cause text is checked exactly.
    assertEquals("Authentication Failed", refused.getFaultCause());
  }

  @Test
  void aHostThatRequiresSslIsReachedOnTheSslPortItNames() throws Exception
  {
    int plainPort = Supervisor.port(), sslPort = Supervisor.port();
    DaemonHost plain = Supervisor.host(plainPort, null);
    // The plain host asks clients to use SSL and names sslPort as its https port; a second host on
    // sslPort answers the secure session.
    plain.set("sslRequired", "true");
    plain.set("httpsPort", Integer.toString(sslPort));
    Supervisor.host(sslPort, null);
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();

    BPlatformConnection conn = sup.connect("jace1", plainPort, Supervisor.USER, Supervisor.PASSWORD);
    BDaemonSession session = conn.getDaemonSession();
    assertNotNull(session, "the secure session the host asked for");
    assertTrue(session.isConnected());
    // Reading getDaemonSession follows the redirect. The session is on sslPort, and the
    // connection's own secure flag and port are updated to match, even though connect had set them
    // to false and plainPort.
    assertEquals(sslPort, session.getPort());
    assertTrue(conn.getSecure());
    assertEquals(sslPort, conn.getPort());
    // A second call returns the same session object instead of opening another.
    assertSame(session, conn.getDaemonSession());
  }

  @Test
  void aSlowHostHoldsUpNoOtherStationsConnect() throws Exception
  {
    int slowPort = Supervisor.port(), daemonPort = Supervisor.port();
    Supervisor.host(slowPort, null);
    Supervisor.host(daemonPort, null);
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port()).startExt();
    BPlatformConnection slow = sup.connect("jace1", slowPort, Supervisor.USER, Supervisor.PASSWORD);
    BPlatformConnection other = sup.connect("jace2", daemonPort, Supervisor.USER, Supervisor.PASSWORD);

    // the slow host's connect does not end until the test lets it
    CountDownLatch connecting = new CountDownLatch(1), answer = new CountDownLatch(1);
    // The listener is added to the session made for localhost:slowPort. The test relies on this
    // being the session that slow.getDaemonSession connects, so sessionConnected holds that
    // connect until answer is counted down, for up to 20 seconds.
    BDaemonSession.make(new BHost("localhost"), slowPort).addListener(new DaemonSessionListener()
    {
      public void sessionConnected(BDaemonSession s)
      {
        connecting.countDown();
        try { answer.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
      }
      public void sessionDisconnected(BDaemonSession s) {}
      public void sessionConnectionError(BDaemonSession s, Throwable cause) {}
    });
    // The slow connect runs on its own thread because it blocks inside the listener.
    new Thread(new FutureTask<>(slow::getDaemonSession)).start();
    try
    {
      assertTrue(connecting.await(20, TimeUnit.SECONDS));
      FutureTask<BDaemonSession> otherConnect = new FutureTask<>(other::getDaemonSession);
      new Thread(otherConnect).start();
      // jace2's connect must finish within 5 seconds while jace1's is still held, so one held
      // connect does not serialize another station's.
      assertTrue(otherConnect.get(5, TimeUnit.SECONDS).isConnected());
    }
    finally
    {
      // Counting down in finally lets the held connect thread finish even when an assertion above
      // has failed.
      answer.countDown();
    }
  }
}
