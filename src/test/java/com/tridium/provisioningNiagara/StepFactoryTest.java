/*
 * Tests the job step factories: which stage types and parents each one accepts, and how the
 * install factory picks a step kind from its input. A dist zip becomes a BInstallStep, and a plain
 * file becomes a BFileCopyStep after a destination prompt answered through BDialog.user. An
 * installable spec becomes a BInstallBySpecStep. A module jar not yet in the supervisor's
 * installable registry is registered there and also becomes a BInstallBySpecStep. The archives
 * come from zip, which writes a manifest entry and one filler entry.
 */
package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BDependency;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.provisioningNiagara.software.BFileCopyStep;
import com.tridium.provisioningNiagara.software.BInstallBySpecStep;
import com.tridium.provisioningNiagara.software.BInstallStep;
import com.tridium.provisioningNiagara.ui.license.BUpdateLicensesStepFactory;
import com.tridium.provisioningNiagara.ui.software.BCopyLocalFileFactory;
import com.tridium.provisioningNiagara.ui.software.BInstallSoftwareFactory;
import com.tridium.provisioningNiagara.ui.software.BRebootJobStepFactory;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.driver.BNetworkJobStage;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BLocalHost;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.ui.BDialog;
import org.junit.jupiter.api.Test;

/** The step factories: the stages they are for, and the install factory's three step kinds. */
class StepFactoryTest
{
  @Test
  void aFactoryIsValidOnlyForItsStageOnANiagaraNetwork() throws Exception
  {
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    // Reboot is valid in a for-each-device stage but not in a whole-network stage; licence updates
    // are the reverse.
    assertTrue(BRebootJobStepFactory.INSTANCE.isValidFor(null, sup.network, BForEachDeviceStage.TYPE, null));
    assertFalse(BRebootJobStepFactory.INSTANCE.isValidFor(null, sup.network, BNetworkJobStage.TYPE, null));
    assertTrue(BUpdateLicensesStepFactory.INSTANCE.isValidFor(null, sup.network, BNetworkJobStage.TYPE, null));
    assertFalse(BUpdateLicensesStepFactory.INSTANCE.isValidFor(null, sup.network, BForEachDeviceStage.TYPE, null));
    // A parent that is not a Niagara network is refused even in the right stage.
    assertFalse(BRebootJobStepFactory.INSTANCE.isValidFor(null, new BComponent(), BForEachDeviceStage.TYPE, null));
    // a local file copy is not offered inside a job
    assertTrue(BCopyLocalFileFactory.INSTANCE.isValidFor(null, sup.network, BForEachDeviceStage.TYPE, null));
    assertFalse(BCopyLocalFileFactory.INSTANCE.isValidFor(new BNiagaraNetworkJob(), sup.network, BForEachDeviceStage.TYPE, null));
  }

  @Test
  void theInstallFactoryMakesAnInstallFromAFileACopyFromAPlainFileAndAnInstallBySpec() throws Exception
  {
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    BInstallSoftwareFactory f = BInstallSoftwareFactory.INSTANCE;

    // A zip whose manifest has Dist-Name and Dist-Version headers is expected to yield an install
    // step.
    BIFile dist = zip("^factoryTest/backup.dist", "Dist-Name: backup\nDist-Version: 1.0\n");
    BJobStep install = f.makeStep(null, null, sup.network, (BObject)dist, null);
    assertTrue(install instanceof BInstallStep, String.valueOf(install));
    // Each step records the type spec of the factory that made it.
    assertEquals(f.getType().getTypeSpec(), install.getFactoryType());

    BIFile plain = BFileSystem.INSTANCE.makeFile(new FilePath("^factoryTest/readme.txt"));
    BDialog.user();                                       // the user cancels the destination prompt
    // With the prompt cancelled, makeStep returns null rather than a copy step with no
    // destination.
    assertNull(f.makeStep(null, null, sup.network, (BObject)plain, null));
    BDialog.user("^shared/docs/");
    BFileCopyStep copy = (BFileCopyStep)f.makeStep(null, null, sup.network, (BObject)plain, null);
    // The destination is stored without the trailing slash given at the prompt.
    assertEquals("^shared/docs", copy.getDestinationDirPathBody());
    assertEquals(f.getType().getTypeSpec(), copy.getFactoryType());

    BInstallableSpec spec = BInstallableSpec.make(BInstallable.make(zip("^factoryTest/kitPx.jar", "Module-Name: kitPx\nModule-Version: 4.1\n")));
    BInstallBySpecStep bySpec = (BInstallBySpecStep)f.makeStep(null, null, sup.network, spec, null);
    // The spec prints as the module name and version, taken from the jar's Module-Name and
    // Module-Version headers.
    assertEquals("kitPx 4.1", bySpec.getToInstall().toString(null));
    assertEquals(f.getType().getTypeSpec(), bySpec.getFactoryType());

    // a module file: registered with the supervisor (reached over fox, as from Workbench), then installed by its spec
    int fox = Supervisor.port();
    // The fox port is unique to this test, and the proxy session opened on it below stays open
    // while makeStep runs.
    BFoxSession.registerStation("localhost:" + fox, sup.station, null, null);
    BFoxProxySession.make(BLocalHost.INSTANCE, fox, "admin", "any");
    // A name built from the current nanosecond time in base 36 keeps the module unknown to the
    // registry, which the next assertion confirms.
    String name = "kit" + Long.toString(System.nanoTime(), 36);
    BInstallable kit = BInstallable.make(zip("^factoryTest/" + name + ".jar", "Module-Name: " + name + "\nModule-Version: 4.2\n"));
    assertNull(sup.ext.getInstallableRegistry().findInstallable(BDependency.forPart(kit.getPart()), null));
    bySpec = (BInstallBySpecStep)f.makeStep(null, null, sup.network, (BObject)kit.getLocalInstallableFile(), null);
    assertEquals(name + " 4.2", bySpec.getToInstall().toString(null));
    // Registration may complete after makeStep returns, so the registry is polled for up to 20
    // seconds; a lookup exception fails the test instead of being retried.
    Supervisor.await(() -> { try { return sup.ext.getInstallableRegistry().findInstallable(BDependency.forPart(kit.getPart()), null) != null; }
      catch (Exception e) { throw new AssertionError(e); } }, "the module to be registered");
  }

  /**
   * Builds a zip at the given file path whose META-INF/MANIFEST.MF holds a Manifest-Version line
   * followed by the given headers, plus a one-byte readme.txt.
   */
  static BIFile zip(String path, String manifest) throws Exception
  {
    BIFile file = BFileSystem.INSTANCE.makeFile(new FilePath(path));
    try (OutputStream out = file.getOutputStream(); ZipOutputStream zip = new ZipOutputStream(out))
    {
      zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      zip.write(("Manifest-Version: 1.0\n" + manifest).getBytes("UTF-8"));
      zip.putNextEntry(new ZipEntry("readme.txt"));
      zip.write("x".getBytes("UTF-8"));
    }
    return file;
  }
}
