package com.tridium.provisioningNiagara.template;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.Supervisor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.file.BIFile;
import javax.baja.io.ValueDocEncoder;
import javax.baja.job.BJobState;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Templates deployed from a bulk deploy worksheet, and deployed instances upgraded to the cached version. */
class TemplateStepTest
{
  /**
   * Rows are the template, vendor, uid and version pairs, then the column header, then one row per
   * instance. The "other" row aims at a station the supervisor does not know, so ahu3 is deployed
   * nowhere.
   */
  static final String[][] SHEET = {
    { "Template", "AHU" }, { "Vendor", "acme" }, { "Uid", "u-1" }, { "Version", "1.0" },
    { "Station", "Parent", "Name", "Display Name", "Position" },
    { "jace1", "Drivers/Floor1", "ahu1", "AHU One", "10,20" },
    { "jace2", "Drivers", "ahu2", "AHU Two", "30,40" },
    { "other", "Drivers", "ahu3", "", "" } };

  final BStation[] remotes = new BStation[2];
  final DaemonHost[] hosts = new DaemonHost[2];
  @TempDir
  File home;

  @BeforeEach
  void setUp() throws Exception
  {
    // The supervisor is made knowing both stations by these fox ports, before the remote stations
    // are started on them.
    int[] fox = { Supervisor.port(), Supervisor.port() };
    Supervisor sup = new Supervisor("jace1=localhost:" + fox[0], "jace2=localhost:" + fox[1]).startExt();
    sup.station.setStationHome(home);
    for (int i = 0; i < 2; i++)
    {
      int daemon = Supervisor.port();
      hosts[i] = Supervisor.host(daemon, "jace" + (i + 1));
      hosts[i].setModule("control", "4.2");
      remotes[i] = Supervisor.remoteStation("jace" + (i + 1), hosts[i], fox[i]);
      sup.connect("jace" + (i + 1), daemon, Supervisor.USER, Supervisor.PASSWORD);
    }
    // Uid u-1 and version 1.0 match the sheet's rows, so the deploy finds this file in the
    // supervisor's template cache.
    ntpl(new File(home, "templateCache/ahu.ntpl"), "u-1", "1.0", "a");
    xls(new File(home, "deploy.xls"), SHEET);
  }

  @Test
  void aWorksheetDeploysTheTemplateToEachStationItAims() throws Exception
  {
    BDeployTemplateStep step = new BDeployTemplateStep(file("file:^deploy.xls"));
    assertEquals(BJobState.success, run(step, "jace1", "jace2").getState());
    assertEquals(BJobState.success, ((BDeviceStepDetails)step.get("jace2")).getState());
    assertTrue(log(step, "jace2").contains("Deployed 1 template instance(s) from file:^deploy.xls"), log(step, "jace2").toString());
    // The sheet's position "10,20" is read back with a third value, 8, after it.
    assertDeployed(remotes[0], "Drivers/Floor1/ahu1", "AHU One", "10,20,8", "1.0");
    assertDeployed(remotes[1], "Drivers/ahu2", "AHU Two", "30,40,8", "1.0");
    // ahu3 aims at "other", so nothing appears under jace2's Drivers.
    assertNull(remotes[1].get("Drivers").asComponent().get("ahu3"));
    // The deploy also copies the template file into the target station's own templateCache.
    assertTrue(new File(hosts[1].getStationDir("jace2"), "templateCache/ahu.ntpl").isFile());
  }

  @Test
  void anOlderDeployedInstanceIsUpgradedToTheCachedVersion() throws Exception
  {
    run(new BDeployTemplateStep(file("file:^deploy.xls")), "jace1");
    // Same uid as the deployed instance but version 1.1, and slot b instead of a, so an upgrade
    // shows in both the version facet and the slots.
    ntpl(new File(home, "templateCache/ahu2.ntpl"), "u-1", "1.1", "b");
    Path full = new File(hosts[0].getStationDir("jace1"), "templateCache/ahu2.ntpl").toPath(); // the station's disk is full
    // Writes through this link fail, so copying the template to the station fails and the instance
    // must stay at 1.0.
    Files.createSymbolicLink(full, Paths.get("/dev/full"));
    assertFails(new BUpgradeTemplateStep(file("file:^templateCache/ahu.ntpl")),
      "Cannot copy the file of template AHU to the station");
    assertDeployed(remotes[0], "Drivers/Floor1/ahu1", "AHU One", "10,20,8", "1.0");
    // With the link gone the same upgrade succeeds, which shows the copy alone caused the failure.
    Files.delete(full);
    BDeviceStepDetails details = run(new BUpgradeTemplateStep(file("file:^templateCache/ahu.ntpl")), "jace1");
    assertEquals(BJobState.success, details.getState());
    BComponent ahu = assertDeployed(remotes[0], "Drivers/Floor1/ahu1", "AHU One", "10,20,8", "1.1");
    // Slot b exists only in 1.1 and slot a only in 1.0, so the instance's contents are replaced,
    // not merged.
    assertNotNull(ahu.get("b"));
    assertNull(ahu.get("a"));
  }

  @Test
  void stepsFailWithTheirCause() throws Exception
  {
    ntpl(new File(home, "elsewhere.ntpl"), "u-9", "1.0", "a");
    assertFails(new BUpgradeTemplateStep(), "No template file given");
    // A worksheet is not a template file, so the upgrade cannot read it.
    assertFails(new BUpgradeTemplateStep(file("file:^deploy.xls")), "Cannot read template file file:^deploy.xls");
    assertFails(new BUpgradeTemplateStep(file("file:^elsewhere.ntpl")), "Cannot read the information of template AHU");
    assertFails(new BUpgradeTemplateStep(file("file:^templateCache/ahu.ntpl")),
      "Template AHU is not newer than the cached version 1.0");
    // The file exists while file() resolves the ord and is gone before the step runs, so the read
    // inside the step is what fails.
    File gone = new File(home, "gone.xls");
    gone.createNewFile();
    BDeployTemplateStep noWorksheet = new BDeployTemplateStep(file("file:^gone.xls"));
    gone.delete();
    assertFails(noWorksheet, "Cannot read bulk deploy worksheet file:^gone.xls");
    // clone() copies only the outer array; replacing the row at index 2 leaves SHEET unchanged for
    // other tests.
    String[][] missing = SHEET.clone();
    missing[2] = new String[] { "Uid", "u-2" };
    xls(new File(home, "missing.xls"), missing);
    BDeployTemplateStep deploy = new BDeployTemplateStep(file("file:^missing.xls"));
    // The missing cache entry is logged first; the copy failure is the last line.
    assertFails(deploy, "Cannot copy the file of template AHU to the station");
    assertTrue(log(deploy, "jace1").contains("Template AHU is not in the template cache"), log(deploy, "jace1").toString());
    // The template's manifest needs module control, so removing it from jace1's host blocks the
    // deploy.
    hosts[0].removeModule("control");
    assertFails(new BDeployTemplateStep(file("file:^deploy.xls")),
      "Template AHU cannot be deployed, the station is missing modules: \n Module: control");
    // The refused deploy leaves no ahu1 under Floor1.
    assertNull(((BComponent)BOrd.make("station:|slot:/Drivers/Floor1").get(remotes[0])).get("ahu1"));
  }

  void assertFails(BDeviceJobStep step, String message) throws Exception
  {
    // Runs on jace1 only; the last log line must be the failure's cause.
    assertEquals(BJobState.failed, run(step, "jace1").getState());
    List<String> log = log(step, "jace1");
    assertEquals(message, log.get(log.size() - 1));
  }

  static List<String> log(BDeviceJobStep step, String station)
  {
    List<String> log = new ArrayList<>();
    for (JobLogItem item : ((BDeviceStepDetails)step.get(station)).log().getItems()) log.add(item.getMessage());
    return log;
  }

  static BComponent assertDeployed(BStation remote, String path, String displayName, String position, String version)
  {
    // The ord is resolved against the remote station, not the supervisor.
    BComponent c = (BComponent)BOrd.make("station:|slot:/" + path).get(remote);
    assertEquals(displayName, c.getDisplayName(null));
    assertEquals(position, c.get("wsAnnotation").toString());
    // Version comes from the templateInfo facets, "" when absent.
    assertEquals(version, ((BFacets)c.get("templateInfo")).gets("version", ""));
    // Every template built by ntpl holds a fan folder, so its presence shows the contents were
    // deployed.
    assertNotNull(c.get("fan"));
    return c;
  }

  /** Runs the step on the stations; returns its details on the first. */
  static BDeviceStepDetails run(BDeviceJobStep step, String... stations) throws Exception
  {
    BNiagaraNetworkJob job = new BNiagaraNetworkJob(stations);
    job.addStep(step);
    ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, null);
    // Results are read only once the job reports completion.
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    // The step keeps one details child per station, named by the station.
    return (BDeviceStepDetails)step.get(stations[0]);
  }

  static BIFile file(String ord) { return (BIFile)BOrd.make(ord).get(); }

  /** A template file in the stand-in's format: a folder with a "fan" folder and the slot extra. */
  static void ntpl(File f, String uid, String version, String extra) throws Exception
  {
    // The templateCache directory may not exist yet.
    f.getParentFile().mkdirs();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f)))
    {
      z.putNextEntry(new ZipEntry("manifest.properties"));
      // The template needs control 4.1; hosts set up here have 4.2.
      z.write(("title=AHU\nvendor=acme\nuid=" + uid + "\nversion=" + version + "\nmodules=control=4.1\n").getBytes());
      z.putNextEntry(new ZipEntry("template.bog"));
      BFolder root = new BFolder();
      root.add("fan", new BFolder());
      // The extra slot's name tells one version's contents from another's.
      root.add(extra, BString.make("x"));
      new ValueDocEncoder(z).encodeDocument(root);
    }
  }

  static void xls(File f, String[][] rows) throws Exception
  {
    try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(f))
    {
      Sheet sheet = wb.createSheet("AHU");
      for (int r = 0; r < rows.length; r++)
      {
        Row row = sheet.createRow(r);
        // Every cell is a string, and rows may differ in length.
        for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
      }
      wb.write(out);
    }
  }
}
