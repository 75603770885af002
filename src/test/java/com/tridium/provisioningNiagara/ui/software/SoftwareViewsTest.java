package com.tridium.provisioningNiagara.ui.software;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.fox.sys.BFoxSession;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJob;
import javax.baja.naming.BLocalHost;
import javax.baja.sys.BComponent;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** U3, U4: the supervisor's software manager and a station's software view. */
class SoftwareViewsTest
{
  @TempDir File tmp;

  @Test
  void plansAnInstallWithItsDependencyAndAnUninstallWithItsDependentThenCommits() throws Exception
  {
    int port = Supervisor.port();
    String a = "uiA" + port, b = "uiB" + port, c = "uiC" + port, d = "uiD" + port;
    DaemonHost host = Supervisor.host(port, "jace1");
    installed(host, c, "1.0", null);
    installed(host, d, "1.0", c + "=1.0");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", port, Supervisor.USER, Supervisor.PASSWORD);
    workbench(sup);
    register(jar(b, "1.0", null));
    register(jar(a, "1.0", b + "=1.0"));
    Supervisor.await(sup.ext.getSoftware()::getLoaded, "the registry import");

    BSoftwareStationExt ext = (BSoftwareStationExt)sup.station("jace1").getMixIn(BSoftwareStationExt.TYPE);
    BStationSoftwareView view = new BStationSoftwareView();
    BNiagaraWbShell shell = new BNiagaraWbShell();
    shell.show(view, ext.getNavOrd(), ext);
    SoftwareTableModel model = find(view, javax.baja.ui.table.BTable.class).get(0).getModel() instanceof SoftwareTableModel
      ? (SoftwareTableModel)find(view, javax.baja.ui.table.BTable.class).get(0).getModel() : null;
    Supervisor.await(() -> row(model, a) >= 0 && row(model, d) >= 0, "the table");

    // install a: the user is asked to install b as well
    model.getTable().getSelection().select(row(model, a));
    BDialog.user(BDialog.OK);
    button(view, "leftButton").doClick();
    assertEquals(2, model.getScenario().getToInstall().length, BDialog.shown().toString());

    // uninstall c: the user is asked to uninstall d as well
    model.getTable().getSelection().select(row(model, c));
    BDialog.user(BDialog.OK);
    button(view, "rightButton").doClick();
    assertEquals(Arrays.asList(c, d), Arrays.asList(model.getScenario().getModulesToUninstall()), BDialog.shown().toString());

    button(view, "commitButton").doClick();
    assertEquals(1, shell.getHyperlinks().size(), BDialog.shown().toString());
    BJob job = (BJob)shell.getActiveOrd().get(sup.station);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    assertEquals("1.0", host.getModules().get(a));
    assertEquals("1.0", host.getModules().get(b));
    assertNull(host.getModules().get(c));
    assertNull(host.getModules().get(d));
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** Workbench reaches the supervisor over fox. */
  static void workbench(Supervisor sup) throws Exception
  {
    int fox = Supervisor.port();
    BFoxSession.registerStation("localhost:" + fox, sup.station, null, null);
    BFoxProxySession.make(BLocalHost.INSTANCE, fox, Supervisor.USER, Supervisor.PASSWORD);
  }

  static int row(SoftwareTableModel model, String name)
  {
    for (int i = 0; i < model.getRowCount(); i++) if (model.getNameAt(i).equals(name)) return i;
    return -1;
  }

  static BButton button(BComponent root, String name)
  {
    for (BButton b : find(root, BButton.class)) if (name.equals(b.getName())) return b;
    throw new AssertionError(name);
  }

  static <T> java.util.List<T> find(BComponent root, Class<T> c)
  {
    java.util.List<T> found = new java.util.ArrayList<>();
    for (BComponent k : root.getChildren(BComponent.class))
    {
      if (c.isInstance(k)) found.add(c.cast(k));
      found.addAll(find(k, c));
    }
    return found;
  }

  BIFile jar(String name, String version, String depends) throws Exception
  {
    Manifest m = new Manifest();
    Attributes at = m.getMainAttributes();
    at.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    at.putValue("Module-Name", name);
    at.putValue("Module-Vendor", "Tridium");
    at.putValue("Module-Version", version);
    at.putValue("Module-Depends", depends == null ? "" : depends);
    File f = new File(tmp, name + "-" + version + ".jar");
    new JarOutputStream(new FileOutputStream(f), m).close();
    return BFileSystem.INSTANCE.findFile(new FilePath(f.getAbsolutePath()));
  }

  /** The module installed on the host: its jar in !modules and its version in the daemon's list. */
  void installed(DaemonHost host, String name, String version, String depends) throws Exception
  {
    File modules = new File(host.getHome(), "modules");
    modules.mkdirs();
    Files.copy(new File(jar(name, version, depends).getFilePath().getBody()).toPath(), new File(modules, name + ".jar").toPath());
    host.setModule(name, version);
  }

  static void register(BIFile file) throws Exception
  {
    LocalInstallableRegistry.getInstance().register(BInstallable.make(file), null);
  }
}
