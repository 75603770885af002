package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import org.junit.jupiter.api.Test;

/** R2: each station's platform connection to its host's platform daemon. */
class PlatformConnectionTest
{
  @Test
  void connectsPingsAndShowsOk() throws Exception
  {
    int daemonPort = Supervisor.port();
    Supervisor.host(daemonPort, "jace1");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    BBackupStationExt backup = (BBackupStationExt)sup.station("jace1").getMixIn(BBackupStationExt.TYPE);
    assertTrue(backup.getStatus().isFault(), "no user name yet: " + backup.getStatus());

    BPlatformConnection conn = sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    conn.doPing();
    assertTrue(conn.getStatus().isOk(), conn.getStatus() + " " + conn.getFaultCause());
    assertTrue(conn.getDaemonSession().isConnected());
    assertFalse(conn.getHealth().inFailure());
    backup.updateStatus();
    assertTrue(backup.getStatus().isOk(), backup.getStatus() + " " + backup.getFaultCause());
  }

  @Test
  void aHostThatDoesNotAnswerIsDownAndRefusedCredentialsFault() throws Exception
  {
    int daemonPort = Supervisor.port();
    Supervisor.host(daemonPort, null);
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port()).startExt();

    BPlatformConnection gone = sup.connect("jace1", Supervisor.port(), Supervisor.USER, Supervisor.PASSWORD);
    gone.doPing();
    assertTrue(gone.getStatus().isDown(), gone.getStatus().toString());

    BPlatformConnection refused = sup.connect("jace2", daemonPort, Supervisor.USER, "wrong");
    refused.doPing();
    assertTrue(refused.getStatus().isFault(), refused.getStatus().toString());
    assertEquals("Authentication Failed", refused.getFaultCause());
  }
}
