/*
 * Tests the supervisor's software manager and a station's software view against module jars built
 * on the fly. `jar` writes a manifest-only jar, `installed` places one on a daemon host, and
 * `register` adds one to the local installable registry. The first test plans an install and an
 * uninstall, each pulled along by a dependency, and commits them as a job. The second test
 * registers files by chooser, by drop and by sync, then checks both stations for one module and
 * builds a job from the result. The third test upgrades an out-of-date module, resets the plan,
 * installs a version from the popup menu and saves a name filter. Module names carry a port
 * number, so names differ whenever the ports differ within the shared registry.
 */
package com.tridium.provisioningNiagara.ui.software;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.install.BPartInstallStatus;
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
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BBrush;
import javax.baja.gx.Graphics;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJob;
import javax.baja.naming.BLocalHost;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.naming.BOrd;
import javax.baja.ui.BDialog;
import com.tridium.ui.BOptionDialog;
import javax.baja.ui.BTextField;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BMenu;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.tree.TreeNode;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The supervisor's software manager and a station's software view. */
class SoftwareViewsTest
{
  /**
   * JUnit fills this with a temporary directory for each test. All generated jars and the separate
   * Workbench installation live there.
   */
  @TempDir File tmp;

  @Test
  void plansAnInstallWithItsDependencyAndAnUninstallWithItsDependentThenCommits() throws Exception
  {
    // This port serves as jace1's daemon port and as the suffix of the module names. The
    // supervisor's station gets its own port.
    int port = Supervisor.port();
    String a = "uiA" + port, b = "uiB" + port, c = "uiC" + port, d = "uiD" + port;
    DaemonHost host = Supervisor.host(port, "jace1");
    // The host starts with c 1.0 and d 1.0, and d depends on c=1.0.
    installed(host, c, "1.0", null);
    installed(host, d, "1.0", c + "=1.0");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", port, Supervisor.USER, Supervisor.PASSWORD);
    workbench(sup);
    // The registry holds b 1.0, a 1.0 depending on b, c 1.0, and d 1.1. Against that, the
    // installed d 1.0 is out of date.
    register(jar(b, "1.0", null));
    register(jar(a, "1.0", b + "=1.0"));
    register(jar(c, "1.0", null));
    register(jar(d, "1.1", c + "=1.0"));
    Supervisor.await(sup.ext.getSoftware()::getLoaded, "the registry import");

    BSoftwareStationExt ext = (BSoftwareStationExt)sup.station("jace1").getMixIn(BSoftwareStationExt.TYPE);
    BStationSoftwareView view = new BStationSoftwareView();
    BNiagaraWbShell shell = new BNiagaraWbShell();
    shell.show(view, ext.getNavOrd(), ext);
    SoftwareTableModel model = (SoftwareTableModel)Supervisor.findAll(view, BTable.class).get(0).getModel();
    // The upgrade button is only enabled once d's out-of-date state is known, so the wait also
    // covers that state.
    Supervisor.await(() -> row(model, a) >= 0 && button(view, "upgradeOOD").isEnabled(), "the table (d is out of date)");

    // The left and right buttons change their commands with the selection, for example install,
    // reinstall, or the matching cancel.
    BButton left = button(view, "leftButton"), right = button(view, "rightButton");

    // reinstall c; the left button then holds Cancel Reinstall, which takes it back
    select(model, c);
    left.doClick();
    assertEquals(BPartInstallStatus.reinstall, model.getInstallStatusAt(row(model, c)));
    select(model, c);
    assertEquals(lex("StationSoftwareView.command.cancelReinstallSelected.label"), left.getCommand().getLabel());
    left.doClick();
    assertEquals(0, model.getScenario().getToInstall().length);

    // install a: the user is asked to install b as well
    select(model, a);
    // OK accepts the prompt to install b, so the plan holds both a and b.
    BDialog.user(BDialog.OK);
    left.doClick();
    assertEquals(2, model.getScenario().getToInstall().length, BDialog.shown().toString());
    assertTrue(BDialog.shown().get(BDialog.shown().size() - 1).startsWith(lex("InstallCommand.alsoInstall.title")));
    select(model, b);
    assertEquals(lex("StationSoftwareView.command.cancelInstallSelected.label"), left.getCommand().getLabel());

    // uninstall c: the user is asked to uninstall d as well
    select(model, c);
    // OK accepts the prompt to uninstall d along with c, since d depends on c. The uninstall list
    // is expected in the order c, d.
    BDialog.user(BDialog.OK);
    right.doClick();
    assertEquals(Arrays.asList(c, d), Arrays.asList(model.getScenario().getModulesToUninstall()), BDialog.shown().toString());
    assertTrue(BDialog.shown().get(BDialog.shown().size() - 1).startsWith(lex("UninstallCommand.alsoUninstall.title")));
    select(model, d);
    assertEquals(lex("StationSoftwareView.command.cancelUninstallSelected.label"), right.getCommand().getLabel());
    assertTrue(right.isEnabled());

    // Commit opens one job, reached through the shell's single hyperlink. After the job, a and b
    // are installed and c and d are gone.
    button(view, "commitButton").doClick();
    assertEquals(1, shell.getHyperlinks().size(), BDialog.shown().toString());
    BJob job = (BJob)shell.getActiveOrd().get(sup.station);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    assertEquals("1.0", host.getModules().get(a));
    assertEquals("1.0", host.getModules().get(b));
    assertNull(host.getModules().get(c));
    assertNull(host.getModules().get(d));
  }

  @Test
  void registersAFileSyncsAndChecksTheStationsForTheJobBuilder() throws Exception
  {
    // Two hosts; m 1.0 is installed on jace1 only, which makes jace2 the not-installed case later.
    int p1 = Supervisor.port(), p2 = Supervisor.port();
    String m = "uiM" + p1;
    DaemonHost h1 = Supervisor.host(p1, "jace1"), h2 = Supervisor.host(p2, "jace2");
    installed(h1, m, "1.0", null);
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", p1, Supervisor.USER, Supervisor.PASSWORD);
    sup.connect("jace2", p2, Supervisor.USER, Supervisor.PASSWORD);
    workbench(sup);
    BSoftwareContainer sw = sup.ext.getSoftware();
    Supervisor.await(sw::getLoaded, "the registry import");
    BSupervisorSoftwareManager mgr = new BSupervisorSoftwareManager();
    BNiagaraWbShell shell = new BNiagaraWbShell();
    shell.show(mgr, sw.getNavOrd(), sw);
    BSoftwareContainerTree tree = Supervisor.findAll(mgr, BSoftwareContainerTree.class).get(0);

    // Register: the user chooses a module file; it comes into the container and the tree
    BDialog.user(BOrd.make("file:" + jar(m, "1.1", null).getFilePath().getBody()));
    command(mgr, "registerCommand").invoke();
    Supervisor.await(() -> sw.getInstallableSummary(m) != null, "the registration " + BDialog.shown());
    TreeNode node = root(tree, m);
    // A version node is labelled with the vendor and the version, here "Tridium 1.1".
    assertEquals("Tridium 1.1", node.getChild(0).getText());
    // the version's view shows Workbench's editor on the registered installable
    com.tridium.install.installable.BInstallableSpec spec = sw.getInstallableSummary(m).getChildren(com.tridium.install.installable.BInstallableSpec.class)[0];
    BInstallableSpecView specView = new BInstallableSpecView();
    new BNiagaraWbShell().show(specView, spec.getNavOrd(), spec);
    assertEquals(m, ((BInstallable)((javax.baja.workbench.BWbEditor)specView.getContent()).getCurrentValue()).getInstallableName());
    // a file dropped on the tree of a manager opened since is registered too, and shows under m there; once only
    BSupervisorSoftwareManager mgr2 = new BSupervisorSoftwareManager();
    new BNiagaraWbShell().show(mgr2, sw.getNavOrd(), sw);
    BSoftwareContainerTree tree2 = Supervisor.findAll(mgr2, BSoftwareContainerTree.class).get(0);
    tree2.drop(new TransferContext(tree2, new TransferEnvelope(TransferFormat.mark, new Mark((BObject)jar(m, "1.2", null))), true));
    Supervisor.await(() -> sw.getInstallableSummary(m).getVersions().length == 2, "the dropped file");
    Supervisor.await(() -> root(tree2, m).getChildCount() == 2, "the new version in the tree");
    // Dropping the same 1.2 jar again ends in the already-registered dialog. Its {0} is filled
    // with name, vendor and version.
    tree2.drop(new TransferContext(tree2, new TransferEnvelope(TransferFormat.mark, new Mark((BObject)jar(m, "1.2", null))), true));
    assertEquals(lex("SoftwareContainerTree.alreadyRegistered.dlgTitle") + ": " + lex("SoftwareContainerTree.alreadyRegistered.dlgMessage")
      .replace("{0}", m + " Tridium 1.2"), BDialog.shown().get(BDialog.shown().size() - 1));

    // Sync: Workbench runs on the supervisor's own installation, so their registries are one
    BDialog.shown().clear();
    command(mgr, "syncCommand").invoke();
    assertEquals(1, BDialog.shown().size(), BDialog.shown().toString());
    assertTrue(BDialog.shown().get(0).startsWith(lex("SoftwareContainerTree.syncCommand.upToDate.dlgTitle")));
    // Sync from a Workbench installed apart: what its registry has and the container lacks is registered, once confirmed
    String s = "uiS" + p1;
    BDialog.user(BDialog.YES);
    javax.baja.sys.Sys.withInstallation(new File(tmp, "wb"), () -> { register(jar(s, "1.0", null)); return command(mgr, "syncCommand").invoke(); });
    Supervisor.await(() -> sw.getInstallableSummary(s) != null, "the synced module " + BDialog.shown());
    assertTrue(BDialog.shown().get(1).startsWith(lex("SoftwareContainerTree.syncCommand.register.dlgTitle")), BDialog.shown().toString());

    // Check Stations: snapshots of both, jace1 is out of date, "Build job" goes to the job builder with it
    tree.getSelection().select(node);
    List<String> seen = new ArrayList<>();
    // The dialog answer works through the Check Stations dialog's commands by index: 1 snapshots,
    // 0 selects the out-of-date rows, and 2 builds the job. The snapshot is done once command 1 is
    // enabled again and both rows have a non-null time in column 1.
    BDialog.user((Consumer<BDialog>)d -> {
      BTable table = Supervisor.findAll(d, BTable.class).get(0);
      DialogCommand[] c = ((BCommandDialog)d).getCommands();
      try
      {
        table.getSelection().selectAll();
        c[1].invoke();   // Snapshot
        Supervisor.await(() -> c[1].isEnabled() && !((BAbsTime)table.getModel().getValueAt(0, 1)).isNull()
          && !((BAbsTime)table.getModel().getValueAt(1, 1)).isNull(), "the snapshots");
        c[0].invoke();   // Select Out Of Date
        // jace1 holds m 1.0 against the registered 1.1 and is painted red. jace2 has no m and is
        // painted blue.
        for (int r = 0; r < 2; r++)   // out of date in red, not installed in blue
          assertEquals(String.valueOf(table.getModel().getValueAt(r, 0)).equals("jace1") ? "red" : "blue", painted(table, r, 3));
        for (int r = 0; r < 2; r++)
          seen.add(table.getModel().getValueAt(r, 0) + " " + table.getModel().getValueAt(r, 2) + ": "
            + table.getModel().getValueAt(r, 3) + (table.getSelection().isSelected(r) ? " (selected)" : ""));
        c[2].invoke();   // Build job
      }
      catch (Exception e) { throw new AssertionError(e); }
    });
    command(mgr, "checkStationsCommand").invoke();
    assertEquals(2, seen.size(), BDialog.shown().toString());
    // jace1 shows status 3 and is the only selected row. jace2 shows the lexicon's "none" version
    // and status 6.
    assertTrue(seen.contains("jace1 Tridium 1.0: " + SoftwareTableRow.statusToComment(3) + " (selected)"), seen.toString());
    assertTrue(seen.contains("jace2 " + lex("SoftwareContainerTree.stationStatus.none") + ": " + SoftwareTableRow.statusToComment(6)),
      seen.toString());
    assertEquals(1, shell.getHyperlinks().size(), BDialog.shown().toString());
    // The job builder is opened with a query that carries the selected stations and the planned
    // steps.
    String query = shell.getActiveOrd().toString();
    assertTrue(query.contains("NiagaraNetworkJobBuilder?stations=") && query.contains("steps="), query);
  }

  @Test
  void upgradesOutOfDateResetsAndKeepsTheFilter() throws Exception
  {
    int port = Supervisor.port();
    // o 1.0 is installed. The registry holds n 1.0 and o 1.1, which depends on n, so upgrading o
    // brings in n.
    String o = "uiO" + port, n = "uiN" + port;
    DaemonHost host = Supervisor.host(port, "jace1");
    installed(host, o, "1.0", null);
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", port, Supervisor.USER, Supervisor.PASSWORD);
    workbench(sup);
    register(jar(n, "1.0", null));
    register(jar(o, "1.1", n + "=1.0"));
    Supervisor.await(sup.ext.getSoftware()::getLoaded, "the registry import");
    BSoftwareStationExt ext = (BSoftwareStationExt)sup.station("jace1").getMixIn(BSoftwareStationExt.TYPE);
    BStationSoftwareView view = new BStationSoftwareView();
    new BNiagaraWbShell().show(view, ext.getNavOrd(), ext);
    SoftwareTableModel model = (SoftwareTableModel)Supervisor.findAll(view, BTable.class).get(0).getModel();
    Supervisor.await(() -> row(model, o) >= 0 && button(view, "upgradeOOD").isEnabled(), "the table");

    // o is out of date (red): its upgrade brings its new dependency n (the pending upgrade in blue); Reset plans nothing again
    BTable table = model.getTable();
    // The status column (3) is red for the out-of-date o and blue once its upgrade is planned.
    assertEquals("red", painted(table, row(model, o), 3));
    button(view, "upgradeOOD").doClick();
    assertEquals("blue", painted(table, row(model, o), 3));
    assertEquals(BPartInstallStatus.upgrade, model.getInstallStatusAt(row(model, o)));
    assertEquals(BPartInstallStatus.install, model.getInstallStatusAt(row(model, n)));
    button(view, "resetButton").doClick();
    assertEquals(0, model.getScenario().getToInstall().length);

    // o's popup offers its versions: Install Version plans it with n (after asking); a double click shows o's details
    table.getController().press(new BMouseEvent(0, table, 1, true), row(model, o), 1);
    BDialog.user(BDialog.OK);
    for (BActionMenuItem item : Supervisor.findAll(BMenu.opened(), BActionMenuItem.class))
      if (item.getCommand() instanceof InstallVersionCommand) item.getCommand().invoke();
    assertEquals(BPartInstallStatus.upgrade, model.getInstallStatusAt(row(model, o)), BDialog.shown().toString());
    assertEquals(BPartInstallStatus.install, model.getInstallStatusAt(row(model, n)));
    // A press with click count 2 opens the details dialog for o.
    table.getController().press(new BMouseEvent(0, table, 2, false), row(model, o), 1);
    assertTrue(BDialog.shown().get(BDialog.shown().size() - 1).startsWith(lex("StationSoftwareView.command.details.dlgTitle")));

    // the filter by name leaves o's row, and the next view starts with it
    button(view, "resetButton").doClick();
    // The finally block saves a default filter, so the name filter set here does not carry into
    // views opened by later runs.
    try
    {
      // Records the saved filter's first two check boxes as the dialog opens, then turns on the
      // second box (filter by name), types o and closes with OK.
      List<Boolean> opened = new ArrayList<>();   // the saved filter has both boxes off
      BDialog.user((Consumer<BDialog>)d -> {
        for (BCheckBox box : Supervisor.findAll(d, BCheckBox.class).subList(0, 2)) opened.add(box.isSelected());
        Supervisor.findAll(d, BCheckBox.class).get(1).doClick();   // Filter by Name
        Supervisor.findAll(d, BTextField.class).get(0).setText(o);
        ((BOptionDialog)d).setResult(BDialog.OK);
      });
      button(view, "editFilter").doClick();
      assertEquals(Arrays.asList(false, false), opened);
      // Only o's row is left, and a freshly made view loads the same name pattern.
      assertEquals(1, model.getRowCount());
      assertEquals(o, model.getNameAt(0));
      assertEquals(o, new BStationSoftwareView().loadFilter().getPartNamePattern());
    }
    finally { view.saveFilter(new BStationSoftwareFilter()); }
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  static String lex(String key) { return Lexicon.make("provisioningNiagara").getText(key); }

  /**
   * Looks the label up under "SoftwareContainerTree.<key>.label" and returns the button's command,
   * so callers can invoke it without clicking.
   */
  static Command command(BComponent root, String key)
  {
    for (BButton b : Supervisor.findAll(root, BButton.class))
      if (b.getCommand() != null && b.getCommand().getLabel().equals(lex("SoftwareContainerTree." + key + ".label"))) return b.getCommand();
    throw new AssertionError(key);
  }

  /** Workbench reaches the supervisor over fox. */
  static void workbench(Supervisor sup) throws Exception
  {
    // Registers the supervisor station under localhost on a new fox port and opens a proxy session
    // there with the test user.
    int fox = Supervisor.port();
    BFoxSession.registerStation("localhost:" + fox, sup.station, null, null);
    BFoxProxySession.make(BLocalHost.INSTANCE, fox, Supervisor.USER, Supervisor.PASSWORD);
  }

  /**
   * Clears the selection first, so that only the named row is selected.
   */
  static void select(SoftwareTableModel model, String name)
  {
    model.getTable().getSelection().deselectAll();
    model.getTable().getSelection().select(row(model, name));
  }

  /** The brush a cell's text is drawn with when Workbench paints the cell unselected. */
  static String painted(BTable table, int row, int col)
  {
    // One-element arrays hold the results, because the anonymous `Graphics` can only write to
    // captured final variables. `drawn` keeps the brush in effect when the text is drawn, so later
    // `setBrush` calls do not change it. It stays null if nothing is drawn.
    String[] brush = { null }, drawn = { null };
    table.getCellRenderer().paintCell(new Graphics() {
      public void setBrush(BBrush b) { brush[0] = String.valueOf(b); }
      public void drawString(String s, double x, double y) { drawn[0] = brush[0]; }
    }, new TableCellRenderer.Cell(table, row, col, table.getModel().getValueAt(row, col), false));
    return drawn[0];
  }

  /**
   * Returns the first root whose text matches the name and fails the test if none does.
   */
  static TreeNode root(BSoftwareContainerTree tree, String name)
  {
    for (int i = 0; i < tree.getModel().getRootCount(); i++) if (tree.getModel().getRoot(i).getText().equals(name)) return tree.getModel().getRoot(i);
    throw new AssertionError(name);
  }

  /**
   * Returns -1 when no row has that name. The waits use this to tell whether a row has arrived
   * yet.
   */
  static int row(SoftwareTableModel model, String name)
  {
    for (int i = 0; i < model.getRowCount(); i++) if (model.getNameAt(i).equals(name)) return i;
    return -1;
  }

  /**
   * Matches on the button's component name rather than its label, for example "leftButton" or
   * "upgradeOOD".
   */
  static BButton button(BComponent root, String name)
  {
    for (BButton b : Supervisor.findAll(root, BButton.class)) if (name.equals(b.getName())) return b;
    throw new AssertionError(name);
  }

  /**
   * Writes a jar that holds only a manifest. A null `depends` becomes an empty Module-Depends. The
   * file is named name-version.jar in `tmp`, so the same name and version rewrite the same file.
   * The jar is returned as a Baja file found by its absolute path.
   */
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
    // Copies the jar into the host's modules folder as name.jar and records its version with the
    // daemon host, so both the file and the module list agree.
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
