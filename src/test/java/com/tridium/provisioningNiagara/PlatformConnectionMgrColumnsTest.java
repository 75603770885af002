/*
 * Checks that the platform connection columns mix-in is registered as an agent on
 * BPlatformConnection, and that its five columns, in order, read back the user, secure flag and
 * port that Supervisor.connect stored on a station's connection.
 */
package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.provisioningNiagara.ui.BPlatformConnectionMgrColumns;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.MgrColumn;
import org.junit.jupiter.api.Test;

/** The manager columns of the platform connection mix-in. */
class PlatformConnectionMgrColumnsTest
{
  @Test
  void fiveColumnsReadEachStationsPlatformConnection() throws Exception
  {
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    // This second port() call returns a different number from the fox port above, and this test
    // starts no host on it, because the columns only read the stored settings.
    int port = Supervisor.port();
    sup.connect("jace1", port, "ops", "Secret123");
    assertTrue(Sys.getRegistry().getAgents(BPlatformConnection.TYPE).contains("provisioningNiagara:PlatformConnectionMgrColumns"));

    MgrColumn[] cols = ((BPlatformConnectionMgrColumns)BPlatformConnectionMgrColumns.TYPE.getInstance()).getColumns();
    String[] names = new String[cols.length];
    for (int i = 0; i < cols.length; i++) names[i] = cols[i].getDisplayName();
    assertArrayEquals(new String[] { "Platform Status", "Platform User", "Platform Password", "Platform Secure", "Platform Port" }, names);
    // The indexes follow the name order asserted above: 1 is the user, 3 is the secure flag (which
    // connect always sets to false), and 4 is the port.
    assertEquals("ops", cols[1].get(sup.station("jace1")).toString());
    assertEquals("false", cols[3].get(sup.station("jace1")).toString());
    assertEquals(String.valueOf(port), cols[4].get(sup.station("jace1")).toString());
  }
}
