/*
 * Exercises the supervisor's licence extension in two ways: an update of the licence status of
 * several stations at once, and the full set of database operations reached from a client over a
 * Fox session. The first test adds a newer licence for jace1's host to the process-wide
 * LicenseDatabase.LOCAL_INSTANCE. It then updates twice: once while the online request fails, and
 * once with online requests switched off so that the statuses come from comparing locally. The
 * second test imports, queries, adds, exports, removes and re-imports licences through a proxy of
 * BSupervisorLicenses, and waits on the shared database whenever an operation completes
 * asynchronously.
 */
package com.tridium.provisioningNiagara.license;

import static com.tridium.provisioningNiagara.license.Licenses.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.baja.batchJob.BValueList;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The supervisor's licences: the licence status of many stations in one pass. */
class SupervisorLicensesTest
{
  @Test
  void statusOfManyStationsIsUnknownWhileThePortalRefusesAndComparedLocallyOffline(@TempDir Path home) throws Exception
  {
    Supervisor sup = supervisor(home.toFile(), "2020-01-15", "2020-03-01");
    // The 2020-06-01 licence goes into the static local database under jace1's host id, so it is
    // newer than what jace1 holds, while jace2 gets no database entry at all.
    LicenseDatabase.LOCAL_INSTANCE.add(parse(license(host(sup, "jace1").get("hostId", null), "2020-06-01")));
    BSupervisorLicenses licenses = sup.ext.getLicenses();
    BValueList names = BValueList.make(new BValue[] { BString.make("jace1"), BString.make("jace2") });

    // With online requests enabled, the update fails and the portal's refusal arrives wrapped in
    // other exceptions, so the loop below walks getCause() down to the root before checking its
    // message.
    Throwable refused = assertThrows(Exception.class, () -> licenses.updateStationLicenseStatus(names));
    while (refused.getCause() != null) refused = refused.getCause();
    assertTrue(refused.getMessage().startsWith("licence portal refused"), refused.toString());
    // After a failed update, neither status is decided, yet jace2's last-update time is still
    // stamped.
    assertEquals(BLicenseStatus.unknown, ext(sup, "jace1").getLicenseStatus());
    assertEquals(BLicenseStatus.unknown, ext(sup, "jace2").getLicenseStatus());
    assertFalse(ext(sup, "jace2").getLastUpdate().isNull());

    // Writing license.onlineRequest=false into the brand properties under the Niagara home
    // switches the second update to a local comparison; deleting the file in finally keeps that
    // setting from leaking into later tests.
    File brand = new File(Sys.getNiagaraHome(), "etc/brand.properties");
    brand.getParentFile().mkdirs();
    Files.write(brand.toPath(), "license.onlineRequest=false\n".getBytes());
    try
    {
      licenses.updateStationLicenseStatus(names);
    }
    finally
    {
      brand.delete();
    }
    // jace1 is out of date because the database holds a newer licence for its host; jace2, with
    // nothing in the database, counts as up to date.
    assertEquals(BLicenseStatus.outOfDate, ext(sup, "jace1").getLicenseStatus());
    assertEquals(BLicenseStatus.upToDate, ext(sup, "jace2").getLicenseStatus());
  }

  @Test
  void theClientReachesTheSupervisorsDatabaseThroughTheChannel(@TempDir Path home) throws Exception
  {
    Supervisor sup = supervisor(home.toFile(), "2020-01-15", "2020-03-01");
    int fox = Supervisor.port();
    // The supervisor station is registered on the chosen Fox port, so the proxy session opened
    // next with the Supervisor credentials connects to it.
    BFoxSession.registerStation("localhost:" + fox, sup.station, null, null);
    BFoxProxySession session = BFoxProxySession.make(BLocalHost.INSTANCE, fox, Supervisor.USER, Supervisor.PASSWORD);
    // Resolving the licences component by its slot path through the session yields a client-side
    // BSupervisorLicenses whose calls run against the supervisor's database.
    BSupervisorLicenses client = (BSupervisorLicenses)BOrd.make("station:|" + sup.ext.getLicenses().getSlotPath()).get(session);

    String hostId = host(sup, "jace1").get("hostId", null);
    Files.write(home.resolve("new.license"), license(hostId, "2020-06-01").getBytes(StandardCharsets.UTF_8));
    client.importLicenseFile((BIFile)BOrd.make("file:^new.license").get());
    // The import finishes asynchronously, so the test polls the local database until a host id
    // appears before querying.
    Supervisor.await(() -> LicenseDatabase.LOCAL_INSTANCE.getHostIds().length > 0, "the import");
    assertEquals(Arrays.asList(hostId), Arrays.asList(client.getLicensedHostIds()));
    assertEquals(millis("2020-06-01"), client.getLicenses(hostId)[0].getGenerated());
    assertEquals(millis("2020-06-01"), client.getLicenseSummaries(new String[] { hostId })[0].getLicenseGenerated("Tridium"));
    // Given jace1's current summary, the database returns its 2020-06-01 licence as the newer one.
    VendorLicense[] updated = client.getUpdatedLicenses(new BEnvLicenseSummary[] { ext(sup, "jace1").makeLicenseSummary() });
    assertEquals(millis("2020-06-01"), updated[0].getGenerated(), "newer than the station's licence");
    assertFalse(client.add(parse(license(hostId, "2020-02-01"))), "older than the database's");

    // Adding a certificate returns true here, unlike the older licence above, which add rejects
    // with false.
    assertTrue(client.add(VendorCertificate.make("c", new ByteArrayInputStream(certificate("2020-04-01").getBytes()), true)));
    assertEquals(millis("2020-04-01"), client.getCertificateSummaries()[0].getCertificateGenerated());

    // The exported archive is the only copy left once the removal below empties the database, so
    // the re-import restores the 2020-06-01 licence from it.
    try (OutputStream out = Files.newOutputStream(home.resolve("all.lar"))) { client.exportLicenses(new String[] { hostId }, out); }
    client.remove(updated[0]);
    Supervisor.await(() -> !LicenseDatabase.LOCAL_INSTANCE.iterator().hasNext(), "the removal");
    client.importLicenseFile((BIFile)BOrd.make("file:^all.lar").get());
    Supervisor.await(() -> LicenseDatabase.LOCAL_INSTANCE.iterator().hasNext(), "the archive's import");
    assertEquals(millis("2020-06-01"), ((VendorLicense)client.licenseIterator().next()).getGenerated());
  }
}
