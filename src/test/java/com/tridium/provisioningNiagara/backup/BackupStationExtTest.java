package com.tridium.provisioningNiagara.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.provisioningNiagara.software.BInstallStep;
import com.tridium.util.TimeFormat;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJobState;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.OrdQuery;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.provisioningNiagara.ProvisioningNiagaraManager;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.provisioningNiagara.backup.ProvisioningBackupManager;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Back up a running and a stopped station, list the backups, restore one, dispose of one; passphrase checks. */
class BackupStationExtTest
{
  @Test
  void backUpARunningAndAStoppedStationListRestoreAndDispose() throws Exception
  {
    Setup s = new Setup(2);
    // Stopping jace2 gives the stopped-station case, while jace1 stays running.
    s.hosts[1].stopStation("jace2", "test");
    for (int i = 0; i < 2; i++)
    {
      BBackupStationExt ext = s.ext("jace" + (i + 1));
      // startBackup returns an ord, which is resolved against the supervisor station to get the
      // job.
      assertEquals(BJobState.success, s.await((BBatchJob)ext.startBackup().get(s.sup.station)));
      assertFalse(ext.getLastBackupTime().isNull());
      BIFile[] files = ext.listBackupFiles();
      assertEquals(1, files.length);
      // The expected name is backup_, the station, then YYMMDD_HHmm digits and .dist. This is the
      // same form the write-failure test builds with TimeFormat.
      assertTrue(files[0].getFileName().matches("backup_jace" + (i + 1) + "_\\d{6}_\\d{4}\\.dist"), files[0].getFileName());
    }
    // Each list holds one string of all stations/ entries joined by spaces, so entry order
    // matters.
    assertEquals(Collections.singletonList("stations/jace1/config.bog stations/jace1/notes.txt"), s.entries("jace1"),
      "running: the live tree and the station's files");
    assertEquals(Collections.singletonList("stations/jace2/notes.txt"), s.entries("jace2"), "stopped: the host's files");

    File notes = new File(s.hosts[0].getStationDir("jace1"), "notes.txt");
    // Changing notes.txt after the backup lets the restore show that it wrote the backed-up
    // content back.
    Files.write(notes.toPath(), "changed".getBytes());
    // jace1 has exactly one backup, so the first details entry is it.
    BDeviceStepDetails details = s.api.listBackupStepDetails(s.sup.station("jace1"))[0];
    assertEquals(BJobState.success, s.await((BBatchJob)s.api.startRestoreJob(details).get(s.sup.station)));
    assertEquals("original", new String(Files.readAllBytes(notes.toPath())));
    assertTrue(s.hosts[0].isRunning("jace1"), "started again after the restore");

    // The file path is read before dispose so the test can check afterwards that dispose deleted
    // the file.
    FilePath file = ((BIFile)s.api.getBackupFileOrd(details).get(s.sup.station)).getFilePath();
    details.dispose();
    assertNull(BFileSystem.INSTANCE.findFile(file));
    assertEquals(0, s.ext("jace1").listBackupFiles().length);
  }

  @Test
  void aBackupEncodedWithAnotherPassphraseIsCheckedAndRestoredWithIt() throws Exception
  {
    Setup s = new Setup(1);
    // The backup is made under passphrase alpha; the host is then switched to beta, so the dist
    // and the host differ.
    s.hosts[0].set("systemPassPhrase", "alpha");
    s.await((BBatchJob)s.ext("jace1").startBackup().get(s.sup.station));
    BBackupStepDetails details = (BBackupStepDetails)s.api.listBackupStepDetails(s.sup.station("jace1"))[0];
    OrdQuery[] q = details.getBackupFileOrd().parse();
    // The last query of the backup file ord is the file path the channel checks.
    FilePath path = (FilePath)q[q.length - 1];
    s.hosts[0].set("systemPassPhrase", "beta");

    int fox = Supervisor.port();
    BFoxSession.registerStation("localhost:" + fox, s.sup.station, null, null);
    // The niagaraProv channel is taken from a fox proxy session to the supervisor, as a client
    // would reach it.
    BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel)((BFoxSession)BFoxProxySession.make(BLocalHost.INSTANCE,
      fox, Supervisor.USER, Supervisor.PASSWORD)).getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
    // The dist (alpha) no longer matches the host (beta), and only alpha unlocks the dist.
    assertFalse(channel.validateDistPassphraseToPlatform("jace1", path));
    assertFalse(channel.validatePassphraseToDist(path, BPassword.make("beta")));
    assertTrue(channel.validatePassphraseToDist(path, BPassword.make("alpha")));

    // This is a regular expression: the first name may vary, and the second must be jace1.
    String mismatch = "The system passphrase of .* does not match the system passphrase of jace1";
    // Restoring with no passphrase, or with the host's current one, fails with this mismatch
    // logged; only the dist's own passphrase succeeds.
    assertTrue(s.restore(details, null).matches(mismatch));
    assertTrue(s.restore(details, "beta").matches(mismatch));
    assertEquals("success", s.restore(details, "alpha"));
    assertTrue(channel.validateDistPassphraseToPlatform("jace1", path), "the host's passphrase is the backup's now");
    ((BPlatformConnection)s.sup.station("jace1").getMixIn(BPlatformConnection.TYPE)).setCredentials(new BUsernameAndPassword(Supervisor.USER, "refused"));
    // With credentials the host refuses, the check returns false instead of throwing.
    assertFalse(channel.validateDistPassphraseToPlatform("jace1", path), "no platform session to check it with");
  }

  @Test
  void aBackupThatCannotBeWrittenFailsAndReleasesTheStation(@TempDir File home) throws Exception
  {
    Setup s = new Setup(1);
    // Moving the supervisor's home to a temp folder fixes where the backup folder lies, so the
    // links below sit where the backup writes.
    s.sup.station.setStationHome(home);
    File backups = new File(home, "provisioningNiagara/stationData/jace1/backups");
    backups.mkdirs();
    BAbsTime now = BAbsTime.now();
    // The two names, for this minute and the next, cover a backup that starts after the minute
    // turns; both link to /dev/full, so each write to them fails.
    for (BAbsTime t : new BAbsTime[] { now, now.add(BRelTime.makeMinutes(1)) }) // the disk is full
      Files.createSymbolicLink(new File(backups, "backup_jace1_" + TimeFormat.format(t, "YYMMDD_HHmm") + ".dist").toPath(),
        Paths.get("/dev/full"));
    byte[] big = new byte[65536]; // random, so the backup outgrows the write buffer and fails while it is copied
    // A fixed seed gives the same bytes on every run.
    new Random(1).nextBytes(big);
    File bigFile = new File(s.hosts[0].getStationDir("jace1"), "big.bin");
    Files.write(bigFile.toPath(), big);
    // The first pass has big.bin, so it fails during the copy. The file is deleted at the end of
    // that pass, so the second backup is small and fails only on the final flush.
    for (String when : new String[] { "while copying", "on the last flush" })
    {
      BBatchJob job = (BBatchJob)s.ext("jace1").startBackup().get(s.sup.station);
      s.await(job);
      BProvisioningBackupStep step =
        ((BNiagaraNetworkJob)job).getForEachStationStage().getSteps().getChildren(BProvisioningBackupStep.class)[0];
      // The step's details for jace1 hold that station's outcome.
      assertEquals(BJobState.failed, ((BDeviceStepDetails)step.get("jace1")).getState(), when);
      // isEngaged being false shows the step released the station despite the failure.
      assertFalse(s.sup.station("jace1").getClientConnection().isEngaged(step), when);
      // A failed backup records no backup time.
      assertTrue(s.ext("jace1").getLastBackupTime().isNull(), when);
      bigFile.delete();
    }
  }

  /** A supervisor with stations jace1..n, each running on its host with a notes.txt file. */
  static final class Setup
  {
    final Supervisor sup;
    final DaemonHost[] hosts;
    final ProvisioningBackupManager api;

    /**
     * All fox ports are taken before the supervisor starts, since its station list names them;
     * daemon ports are then taken one per host inside the loop.
     */
    Setup(int n) throws Exception
    {
      String[] stations = new String[n];
      int[] fox = new int[n];
      for (int i = 0; i < n; i++) stations[i] = "jace" + (i + 1) + "=localhost:" + (fox[i] = Supervisor.port());
      sup = new Supervisor(stations).startExt();
      hosts = new DaemonHost[n];
      for (int i = 0; i < n; i++)
      {
        int daemon = Supervisor.port();
        hosts[i] = Supervisor.host(daemon, "jace" + (i + 1));
        // Each host's station directory gets notes.txt containing original, the content the
        // restore test expects back.
        Files.write(new File(hosts[i].getStationDir("jace" + (i + 1)), "notes.txt").toPath(), "original".getBytes());
        // The remote station answers on the fox port the supervisor was given for that station.
        Supervisor.remoteStation("jace" + (i + 1), hosts[i], fox[i]);
        sup.connect("jace" + (i + 1), daemon, Supervisor.USER, Supervisor.PASSWORD);
      }
      api = ProvisioningNiagaraManager.make(sup.station).getBackupManager();
    }

    BBackupStationExt ext(String station) { return (BBackupStationExt)sup.station(station).getMixIn(BBackupStationExt.TYPE); }

    BJobState await(BBatchJob job) throws InterruptedException
    {
      // This waits for any complete state, and callers compare the returned state themselves.
      Supervisor.await(() -> job.getJobState().isComplete(), "the job");
      return job.getJobState();
    }

    /** Restores the backup with the passphrase: "success", or the failure logged. */
    String restore(BBackupStepDetails details, String passphrase) throws Exception
    {
      // A null passphrase is passed on as null, not as an empty password.
      BNiagaraNetworkJob job = (BNiagaraNetworkJob)details.startRestoreJob(sup.station,
        passphrase == null ? null : BPassword.make(passphrase), null).get(sup.station);
      if (await(job) == BJobState.success) return "success";
      // The restore log is read from the first install step's details for jace1, so this helper
      // serves only setups where jace1 is restored.
      BDeviceStepDetails d = (BDeviceStepDetails)job.getForEachStationStage().getSteps().getChildren(BInstallStep.class)[0].get("jace1");
      // Returns the message of the first FAILED log item, or the job state's tag when none was
      // logged.
      return Arrays.stream(d.log().getItems()).filter(i -> i.getId() == JobLogItem.FAILED).map(JobLogItem::getMessage)
        .findFirst().orElse(job.getJobState().getTag());
    }

    /** The station files in the station's only backup. */
    List<String> entries(String station) throws Exception
    {
      List<String> names = new ArrayList<>();
      // substring(1) drops the first character of the backup's path body so the rest resolves
      // relative to the supervisor's station home.
      try (ZipFile zip = new ZipFile(new File(sup.station.getStationHome(), ext(station).listBackupFiles()[0].getFilePath().getBody()
        .substring(1))))
      {
        // Only entries under stations/ are kept, in zip order.
        zip.stream().filter(e -> e.getName().startsWith("stations/")).forEach(e -> names.add(e.getName()));
      }
      // The names are joined into one string in a singleton list so one assertEquals compares the
      // whole listing.
      return Collections.singletonList(String.join(" ", names));
    }
  }
}
