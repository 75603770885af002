/*
 * Checks the licence ext's poll against two hosts built by Licenses.supervisor. jace1 holds a
 * licence older than the supervisor's database and no certificate; jace2 holds a licence and a
 * certificate of the same day. Polling fills each ext's summaries and status and copies jace2's
 * licence into the database. A poll during a host reboot leaves the status unknown.
 */
package com.tridium.provisioningNiagara.license;

import static com.tridium.provisioningNiagara.license.Licenses.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.license.BCertificateSummary;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.sys.license.dom.LicenseDatabase;
import java.nio.file.Path;
import javax.baja.sys.BAbsTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A station's licence ext polls its host's licences and certificates and compares them with the supervisor's. */
class LicenseStationExtTest
{
  @Test
  void pollReadsTheHostsFilesIntoTheDatabaseAndShowsOutOfOrUpToDate(@TempDir Path home) throws Exception
  {
    Supervisor sup = supervisor(home.toFile(), "2020-01-15", "2020-03-01");
    String hostId1 = host(sup, "jace1").get("hostId", null), hostId2 = host(sup, "jace2").get("hostId", null);
    // The database gets a June licence for jace1's host id, newer than the host's January one,
    // which is what makes jace1 out of date.
    LicenseDatabase.LOCAL_INSTANCE.add(parse(license(hostId1, "2020-06-01")));

    for (String s : new String[] { "jace1", "jace2" })
    {
      BLicenseStationExt ext = ext(sup, s);
      ext.poll();
      // The test waits for lastUpdate to be set rather than assuming poll has finished when it
      // returns.
      Supervisor.await(() -> !ext.getLastUpdate().isNull(), s + " polled");
    }

    BLicenseStationExt ext1 = ext(sup, "jace1"), ext2 = ext(sup, "jace2");
    assertEquals(BLicenseStatus.outOfDate, ext1.getLicenseStatus());
    assertEquals(millis("2020-01-15"), ext1.getLicenseSummary().getLicenseGenerated("Tridium"));
    assertTrue(((BCertificateSummary)ext1.getCertificateSummaries().get("Tridium")).isEmpty());
    assertEquals(BLicenseStatus.upToDate, ext2.getLicenseStatus());
    assertEquals(hostId2, ext2.getLicenseSummary().getHostId());
    assertEquals(millis("2020-03-01"), ((BCertificateSummary)ext2.getCertificateSummaries().get("Tridium")).getCertificateGenerated());
    assertEquals(millis("2020-03-01"), LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostId2)[0].getGenerated(), "copied to the database");

    host(sup, "jace1").reboot();
    // before is compared by reference, so any new lastUpdate object ends the wait.
    BAbsTime before = ext1.getLastUpdate();
    ext1.poll();
    Supervisor.await(() -> ext1.getLastUpdate() != before, "polled while the host reboots");
    assertEquals(BLicenseStatus.unknown, ext1.getLicenseStatus());
  }
}
