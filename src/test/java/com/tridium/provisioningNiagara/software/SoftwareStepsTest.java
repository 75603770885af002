/*
 * Drives the provisioning software steps end to end, each run as a BNiagaraNetworkJob against
 * hosts created per test. supervisor(n) builds stations jace1..jaceN, connects each to its own
 * host and stores the hosts in the hosts field. installed() and the assertions read that field, so
 * supervisor(n) must run first. jar(), dist() and file() write module and dist archives whose
 * manifests carry the names, versions and dependencies the steps resolve. register() puts those
 * archives into the process-wide LocalInstallableRegistry that the supervisor's software container
 * imports. run() submits the steps, waits for the job and returns the first step's details per
 * station. BQueueStep passes its installable and the observed state through static fields.
 */
package com.tridium.provisioningNiagara.software;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.Supervisor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.batchJob.driver.BNetworkStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJobState;
import javax.baja.job.JobLogItem;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Software steps run as a provisioning job on stand-in hosts. */
class SoftwareStepsTest
{
  /**
   * JUnit supplies a fresh directory for each test; every generated jar and dist is written into
   * it.
   */
  @TempDir File tmp;

  @Test
  void installsAModuleWithItsDependencyOnTwoHosts() throws Exception
  {
    // Port numbers are used here only as suffixes, giving each test's modules names different from
    // those other tests put in the shared registry.
    String a = "swA" + Supervisor.port(), b = "swB" + Supervisor.port();
    register(jar(b, "4.10.1", null));   // imported at the start, the others registered later
    Supervisor sup = supervisor(2);
    BSoftwareContainer sw = sup.ext.getSoftware();
    // getSummary calls below assume the container has finished importing the registry, hence the
    // wait.
    Supervisor.await(sw::getLoaded, "the registry import");
    register(jar(b, "4.10.2", null));
    register(jar(a, "4.10.1", b + "=4.10.2"));
    // Both versions of b registered before and after the import are listed.
    assertEquals(2, sw.getInstallableSummary(b).getVersions().length);
    BInstallableSpec spec = sw.getInstallableSummary(a).getInstallableSpec(sw.getInstallableSummary(a).getVersions()[0]);

    // Installing a on both hosts pulls in its dependency b at exactly 4.10.2, even though 4.10.1
    // was registered first; that is why each host ends with b at 4.10.2.
    BDeviceStepDetails[] d = run(sup, new BInstallBySpecStep(spec), "jace1,jace2");
    for (int i = 0; i < 2; i++)
    {
      assertEquals(BJobState.success, d[i].getState(), d[i].log().toString());
      assertEquals("4.10.1", hosts[i].getModules().get(a));
      assertEquals("4.10.2", hosts[i].getModules().get(b));
      assertTrue(new File(hosts[i].getHome(), "modules/" + a + ".jar").isFile());
      assertTrue(hosts[i].isRunning("jace" + (i + 1)));
    }
  }

  @Test
  void anUnmetDependencyFailsTheStep() throws Exception
  {
    Supervisor sup = supervisor(1);
    // swAbsent is never registered, so the dependency cannot be met; the step fails with the
    // lexicon's unmetDep text and installs nothing.
    BDeviceStepDetails d = run(sup, new BInstallStep(jar("swNeedy" + Supervisor.port(), "1.0", "swAbsent=1.0"), false),
      "jace1")[0];
    assertEquals(BJobState.failed, d.getState());
    assertEquals(Lexicon.make("provisioningNiagara").getText("AbstractSoftwareStep.unmetDep"), last(d));
    assertTrue(hosts[0].getModules().isEmpty());
  }

  @Test
  void copiesAFileIntoTheStationBesideAnInstall() throws Exception
  {
    Supervisor sup = supervisor(1);
    // the source as a step made elsewhere has it: a temp copy of the batch job service, removed when the job ends
    BIFile src = ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).makeTempFile("txt");
    try (OutputStream out = src.getOutputStream()) { out.write("hello".getBytes()); }
    BFileCopyStep copy = new BFileCopyStep(src, new FilePath("^shared"));
    // With clean-up on, the temp source file is gone once the job ends, which the final assertion
    // checks.
    copy.setShouldCleanUp(true);
    String m = "swFile" + Supervisor.port();
    // The copy runs as a second step of the same job, after the install; only the install step's
    // details are returned.
    BDeviceStepDetails d = run(sup, new BInstallStep(jar(m, "1.0", null), false), "jace1", copy)[0];
    assertEquals(BJobState.success, d.getState(), last(d));
    // The target ^shared resolves inside the station directory, and the copy keeps the source's
    // file name.
    File copied = new File(hosts[0].getStationDir("jace1"), "shared/" + src.getFileName());
    assertEquals("hello", new String(Files.readAllBytes(copied.toPath())));
    assertEquals("1.0", hosts[0].getModules().get(m));
    assertNull(BFileSystem.INSTANCE.findFile(src.getFilePath()));
  }

  @Test
  void uninstallsAModuleAndStartsTheStationAgain() throws Exception
  {
    Supervisor sup = supervisor(1);
    String m = "swGone" + Supervisor.port();
    installed(m, "1.0");
    BDeviceStepDetails d = run(sup, new BUninstallModuleStep(m), "jace1")[0];
    assertEquals(BJobState.success, d.getState(), last(d));
    assertNull(hosts[0].getModules().get(m));
    assertFalse(new File(hosts[0].getHome(), "modules/" + m + ".jar").exists());
    assertTrue(hosts[0].isRunning("jace1"));
    // Splitting on "Station started" gives more than two parts only if the text occurs at least
    // twice: the first start and the start after the uninstall.
    assertTrue(hosts[0].readOutput("jace1").split("Station started").length > 2, hosts[0].readOutput("jace1"));
  }

  @Test
  void upgradesOutOfDateModules() throws Exception
  {
    Supervisor sup = supervisor(1);
    String m = "swOld" + Supervisor.port(), n = "swNew" + Supervisor.port();
    // The host runs m at 4.10.1 while the registry offers 4.10.3, which needs n 1.0, so the
    // upgrade has to bring in n as well.
    installed(m, "4.10.1");
    register(jar(m, "4.10.3", n + "=1.0"));
    register(jar(n, "1.0", null));
    // a config dist for this (own) model is left alone: the station's licence gives no version it may have
    hosts[0].set("model", "model" + Supervisor.port());
    // The remote platform reports the config dist's file name for the host's model just set.
    String cfg = BRemoteDaemonPlatform.make(((BPlatformConnection)sup.station("jace1").getMixIn(BPlatformConnection.TYPE))
      .getDaemonSession(), null).getConfigDistFileName();
    // Dropping the five characters of ".dist" gives the dist name, which is registered with a
    // runtime dependency.
    register(dist(cfg.substring(0, cfg.length() - 5), "4.10.0.0", "Dist-Depends", "nre:nre-core=4.10"));
    BDeviceStepDetails d = run(sup, new BUpgradeOutOfDateStep(), "jace1")[0];
    assertEquals(BJobState.success, d.getState(), last(d));
    assertEquals("4.10.3", hosts[0].getModules().get(m));
    assertEquals("1.0", hosts[0].getModules().get(n));
    // The dist's only entry is bin/payload, so a missing bin folder shows the config dist was left
    // uninstalled.
    assertFalse(new File(hosts[0].getHome(), "bin").exists());
    assertTrue(hosts[0].isRunning("jace1"));
  }

  @Test
  void snapshotRoundTrip() throws Exception
  {
    Supervisor sup = supervisor(1);
    String m = "swSnap" + Supervisor.port();
    installed(m, "2.1");
    BSoftwareStationExt ext = (BSoftwareStationExt)sup.station("jace1").getMixIn(BSoftwareStationExt.TYPE);
    ext.takeSnapshot();
    // takeSnapshot completes asynchronously; a non-null last-update time marks the snapshot as
    // written.
    Supervisor.await(() -> !ext.getLastUpdate().isNull(), "the snapshot");
    assertNotNull(BFileSystem.INSTANCE.findFile(new FilePath("^^provisioningNiagara/stationData/jace1/software/snapshot.bog")));
    BDaemonPlatform snap = ext.getPlatformSnapshot();
    assertEquals(hosts[0].get("hostId", null), snap.getHostId());
    assertEquals("2.1", snap.findPart(BModulePart.TYPE, m).getVersion().getVendorVersionString());
  }

  @Test
  void theRegistryWorksThroughTheProvisioningChannel() throws Exception
  {
    // No stations are needed here, only the extension and its registry reached over Fox.
    Supervisor sup = new Supervisor().startExt();
    int fox = Supervisor.port();
    BFoxSession.registerStation("localhost:" + fox, sup.station, null, null);
    BFoxProxySession wb = BFoxProxySession.make(BLocalHost.INSTANCE, fox, Supervisor.USER, Supervisor.PASSWORD);
    // The registry comes from the extension resolved through the Fox session, so register and the
    // queries below pass through the channel.
    ProvisioningRegistry reg = ((BProvisioningNiagaraNetworkExt)BOrd.make(
      "service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(wb)).getInstallableRegistry();
    String m = "swReg" + fox;
    // A 200000-byte random payload gives the archive a size the check below can compare after
    // transfer.
    BIFile big = file(m + "-1.2.jar", 200000, "Module-Name", m, "Module-Version", "1.2");
    reg.register(BInstallable.make(big), null);
    reg.register(BInstallable.make(jar(m, "1.1", null)), null);
    reg.register(BInstallable.make(big), null);   // a duplicate is not sent again

    // The registered file is stored under ~sw with its own name and full size.
    assertEquals(big.getSize(), BFileSystem.INSTANCE.findFile(new FilePath("~sw/" + big.getFileName())).getSize());
    // A minimum of 1.0 matches both 1.1 and 1.2; the registry returns 1.2.
    BInstallable found = reg.findInstallable(new BDependency(m, new BVersion("1.0"), BVersionRelation.minimum,
      BModulePart.TYPE.getTypeSpec()), null);
    assertEquals("1.2", found.getVersion().getVendorVersionString());
    ClosableCursor specs = reg.getInstallableSpecs(false, null, m);
    // Exactly two specs come back, so the second registration of the same file added no third.
    assertTrue(specs.next() && specs.next() && !specs.next());

    BInstallableSummary summary = sup.ext.getSoftware().getInstallableSummary(m);
    BINavNode[] nodes = summary.getNavChildren();
    assertEquals(2, nodes.length);
    // Nav children list 1.1 first, and each child's ord is the summary's ord plus "/" and the
    // child's name.
    assertEquals("1.1", ((BInstallableNavNode)nodes[0]).getInstallableSpec().getVersion().getVendorVersionString());
    assertEquals(summary.getNavOrd() + "/" + nodes[1].getNavName(), nodes[1].getNavOrd().toString());
  }

  @Test
  void aRuntimeDistRebootsTheHostAndReconnects() throws Exception
  {
    Supervisor sup = supervisor(1);
    // Setting rebootMillis shortens the host's reboot; a changed sessionTimestamp afterwards shows
    // a reboot happened.
    hosts[0].set("rebootMillis", "300");
    String before = hosts[0].get("sessionTimestamp", null);
    BDeviceStepDetails d = run(sup, new BInstallStep(dist("nre" + Supervisor.port(), "4.13.0.0", "Dist-Part", "nre:nre-core"), false),
      "jace1")[0];
    assertEquals(BJobState.success, d.getState(), last(d));
    assertEquals("4.13.0.0", hosts[0].get("niagaraVersion", null));
    assertNotEquals(before, hosts[0].get("sessionTimestamp", null));
    assertTrue(hosts[0].isRunning("jace1"));
  }

  @Test
  void installsWhatTheJobQueuedForTheStation() throws Exception
  {
    Supervisor sup = supervisor(1);
    String m = "swQueued" + Supervisor.port();
    // The static installable must be set before the job runs, since BQueueStep reads it inside
    // doRun.
    BQueueStep.queued = BInstallable.make(jar(m, "3.0", null));
    BNiagaraNetworkJob job = new BNiagaraNetworkJob("jace1");
    job.addStep(new BQueueStep());
    ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, null);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    // The test adds only BQueueStep, yet the install is found on a BStationInstallablesStep in the
    // for-each-station stage, where the queued installable is carried out.
    BStationInstallablesStep step = job.getForEachStationStage().getSteps().getChildren(BStationInstallablesStep.class)[0];
    assertEquals(BJobState.success, ((BDeviceStepDetails)step.get("jace1")).getState());
    assertEquals("3.0", hosts[0].getModules().get(m));
    // The callback passed to install records the details' state, which is success once the queued
    // install has run.
    assertEquals(BJobState.success, BQueueStep.heard);
  }

  /** Queues the installable on the job's op for each station, as the licence update does. */
  public static class BQueueStep extends BNetworkJobStep
  {
    /**
     * TYPE registers the step with the Niagara type system through Sys.loadType.
     */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BQueueStep.class);
    /**
     * Static so that the test can hand in the installable and read back the callback's result;
     * these fields are shared by all runs in the process.
     */
    static BInstallable queued;
    static BJobState heard;

    protected void doRun(BBatchJobService service, BNetworkStepDetails details, BDeviceNetwork network,
      BDevice[] devices, DeviceNetworkJobOp op)
    {
      // Each device is cast to BNiagaraStation and the op to NiagaraNetworkJobOp, so this step
      // works only inside a Niagara network job.
      for (BDevice d : devices)
        ((NiagaraNetworkJobOp)op).install((BNiagaraStation)d, queued, (det, inst, o) -> heard = det.getState());
    }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** A supervisor with stations jace1..jaceN, each connected to its own fresh host running it. */
  Supervisor supervisor(int n) throws Exception
  {
    String[] args = new String[n];
    int[] ports = new int[n];
    // Replaces hosts on each call; installed() and later assertions index into this array.
    hosts = new DaemonHost[n];
    for (int i = 0; i < n; i++)
    {
      ports[i] = Supervisor.port();
      hosts[i] = Supervisor.host(ports[i], "jace" + (i + 1));
      // The station's Fox address uses a separate port from the daemon port in ports[i]; connect
      // below uses the daemon port.
      args[i] = "jace" + (i + 1) + "=localhost:" + Supervisor.port();
    }
    Supervisor sup = new Supervisor(args).startExt();
    // Connections are made only after startExt, once the stations exist in the supervisor.
    for (int i = 0; i < n; i++) sup.connect("jace" + (i + 1), ports[i], Supervisor.USER, Supervisor.PASSWORD);
    return sup;
  }

  /** Runs the steps as one job on the stations ("a,b"); returns the first step's details per station. */
  static BDeviceStepDetails[] run(Supervisor sup, BDeviceJobStep step, String stations, BDeviceJobStep... more)
    throws Exception
  {
    String[] names = stations.split(",");
    BNiagaraNetworkJob job = new BNiagaraNetworkJob(names);
    job.addStep(step);
    for (BDeviceJobStep s : more) job.addStep(s);
    ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, null);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    BDeviceStepDetails[] d = new BDeviceStepDetails[names.length];
    // Details are children of the step keyed by station name; details of any extra steps are not
    // collected.
    for (int i = 0; i < d.length; i++) d[i] = (BDeviceStepDetails)step.get(names[i]);
    return d;
  }

  BIFile jar(String name, String version, String depends) throws Exception
  {
    // A null dependency becomes an empty Module-Depends value.
    return file(name + "-" + version + ".jar", 0, "Module-Name", name, "Module-Vendor", "Tridium", "Module-Version", version,
      "Module-Depends", depends == null ? "" : depends);
  }

  BIFile dist(String name, String version, String key, String value) throws Exception
  {
    return file(name + ".dist", 0, "Dist-Name", name, "Dist-Vendor", "Tridium", "Dist-Version", version, key, value);
  }

  /** A jar or dist in the temp folder: the manifest's attributes (name, value, ...) and one entry of random bytes. */
  BIFile file(String fileName, int payload, String... attributes) throws Exception
  {
    Manifest m = new Manifest();
    m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The attributes are read as name/value pairs, so the array needs an even length.
    for (int i = 0; i < attributes.length; i += 2) m.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
    File f = new File(tmp, fileName);
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f), m))
    {
      out.putNextEntry(new JarEntry("bin/payload"));
      // A payload of 0 still writes the bin/payload entry, just empty.
      byte[] bytes = new byte[payload];
      new Random().nextBytes(bytes);
      out.write(bytes);
    }
    // The file is handed back as a BIFile found by its absolute path.
    return BFileSystem.INSTANCE.findFile(new FilePath(f.getAbsolutePath()));
  }

  /** The module installed on the first host: its jar in !modules and its version in the daemon's list. */
  void installed(String name, String version) throws Exception
  {
    // The jar is copied as name.jar without its version, and the version is recorded separately on
    // the host's module list.
    File modules = new File(hosts[0].getHome(), "modules");
    modules.mkdirs();
    Files.copy(new File(jar(name, version, null).getFilePath().getBody()).toPath(), new File(modules, name + ".jar").toPath());
    hosts[0].setModule(name, version);
  }

  static String last(BDeviceStepDetails d)
  {
    JobLogItem[] items = d.log().getItems();
    // Returns an empty string when the log has no items, so assertions can use it as a message.
    return items.length == 0 ? "" : items[items.length - 1].getMessage();
  }

  static void register(BIFile file) throws Exception
  {
    // Registers into the process-wide local registry, whose contents survive across tests.
    LocalInstallableRegistry.getInstance().register(BInstallable.make(file), null);
  }

  DaemonHost[] hosts;
}
