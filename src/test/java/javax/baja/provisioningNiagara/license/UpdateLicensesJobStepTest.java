/*
 * Runs the update-licences job step over jace1 and jace2 through the batch job service and waits
 * for the job to complete. It then checks the files written on each simulated host, the licence
 * station extension's status, and the step's log messages from the lexicon. The first test gives
 * jace1 a newer licence in the supervisor's local database and expects jace2 to be left untouched.
 * The second turns off licence server access, adds a newer vendor certificate, and expects jace2
 * to get it while jace1 fails. Each test gets its own temporary home folder.
 */
package javax.baja.provisioningNiagara.license;

import static com.tridium.provisioningNiagara.license.Licenses.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.license.BLicenseStatus;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BNetworkStepDetails;
import javax.baja.job.BJobState;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update-licences step brings each station the newer licences of the supervisor's database. */
class UpdateLicensesJobStepTest
{
  @Test
  void aStationWithAnOlderLicenseGetsTheNewerOneAndOneWithNoneNewerIsLeftAlone(@TempDir Path home) throws Exception
  {
    Supervisor sup = supervisor(home.toFile(), "2020-01-15", "2020-01-15");
    DaemonHost older = host(sup, "jace1"), alone = host(sup, "jace2");
    // The newer licence is made for jace1's own host id and dated 2020-06-01, so only jace1 has a
    // match newer than its current one.
    String newer = license(older.get("hostId", null), "2020-06-01");
    LicenseDatabase.LOCAL_INSTANCE.add(parse(newer));

    BNiagaraNetworkJob job = new BNiagaraNetworkJob(new String[] { "jace1", "jace2" });
    BUpdateLicensesJobStep step = new BUpdateLicensesJobStep();
    job.addStep(step);
    ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, null);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");

    assertEquals(BJobState.success, job.getJobState());
    // The written file must equal the licence text exactly.
    assertEquals(newer, read(older, "!licenses/Tridium.license"));
    assertTrue(older.isRunning("jace1"), "restarted after the licence was written");
    BLicenseStationExt ext1 = ext(sup, "jace1");
    assertEquals(BLicenseStatus.upToDate, ext1.getLicenseStatus());
    assertFalse(ext1.getLastUpdate().isNull());
    // The summary's generated time for the Tridium vendor must be the new licence's date.
    assertEquals(millis("2020-06-01"), ext1.getLicenseSummary().getLicenseGenerated("Tridium"));

    // jace2 keeps the licence made for its host id on 2020-01-15, since nothing newer matches it.
    assertEquals(license(alone.get("hostId", null), "2020-01-15"), read(alone, "!licenses/Tridium.license"));
    // Nothing was written to jace2, so its status stays unknown rather than upToDate.
    assertEquals(BLicenseStatus.unknown, ext(sup, "jace2").getLicenseStatus());
    Lexicon lex = Lexicon.make("provisioningNiagara");
    List<String> log = Arrays.stream(step.getChildren(BNetworkStepDetails.class)[0].log().getItems())
      .map(i -> i.getMessage()).collect(Collectors.toList());
    // Formatted with an empty argument, the text is a prefix of the real message when the
    // placeholder ends the pattern, so any failure detail is accepted at log position 2.
    assertTrue(log.get(2).startsWith(lex.getText("UpdateLicensesJobStep.licenseSyncFailed", new Object[] { "" })), log.get(2));
    assertTrue(log.contains(lex.getText("UpdateLicensesJobStep.scheduleLicense", new Object[] { "Tridium.license", "jace1" })), log.toString());
    assertTrue(log.contains(lex.getText("UpdateLicensesJobStep.noUpdatedLicenses", new Object[] { "jace2" })), log.toString());
  }

  @Test
  void withoutServerAccessANewerCertificateIsInstalledAndAStationOffItsHostFails(@TempDir Path home) throws Exception
  {
    Supervisor sup = supervisor(home.toFile(), "2020-01-15", "2020-03-01");
    // With server access off, the step is expected to log no portal messages, which the count
    // below checks.
    sup.ext.getLicenses().setAllowLicenseServerAccess(false);
    CertificateDatabase.LOCAL_INSTANCE.add(VendorCertificate.make("c", new ByteArrayInputStream(certificate("2020-04-01").getBytes()), true));
    // jace1 is reconnected on a fresh port before the job runs, and log entry 0 expects its state
    // to read {down}.
    sup.connect("jace1", Supervisor.port(), Supervisor.USER, Supervisor.PASSWORD).doPing();

    BNiagaraNetworkJob job = new BNiagaraNetworkJob(new String[] { "jace1", "jace2" });
    BUpdateLicensesJobStep step = new BUpdateLicensesJobStep();
    job.addStep(step);
    ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, null);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");

    // jace2 gets the 2020-04-01 certificate text written under its certificates folder.
    assertEquals(certificate("2020-04-01"), read(host(sup, "jace2"), "!certificates/Tridium.certificate"));
    assertEquals(BLicenseStatus.upToDate, ext(sup, "jace2").getLicenseStatus());
    List<String> log = Arrays.stream(step.getChildren(BNetworkStepDetails.class)[0].log().getItems())
      .map(i -> i.getMessage()).collect(Collectors.toList());
    Lexicon lex = Lexicon.make("provisioningNiagara");
    assertTrue(log.get(0).endsWith(lex.getText("UpdateLicensesJobStep.licenseExtUnoperational", new Object[] { "jace1", "{down}" })), log.get(0));
    assertEquals(lex.getText("UpdateLicensesJobStep.scheduleCert", new Object[] { "Tridium", "jace2" }), log.get(3));
    // Exactly five entries are expected, where the first test had a licence sync failure at
    // position 2.
    assertEquals(5, log.size(), "no portal messages: " + log);
  }
}
