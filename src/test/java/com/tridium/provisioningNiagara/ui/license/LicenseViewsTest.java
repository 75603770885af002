/*
 * Tests the supervisor's licence manager and the network licence summary through Workbench views
 * shown in a `BNiagaraWbShell`, against a supervisor built by the statically imported `supervisor`
 * helper. The first test imports a licence file, reads its details, exports it to an archive,
 * deletes it, drops the archive back on the tree and finally syncs online. Because each change to
 * the local licence database happens asynchronously, the test waits on the database and then
 * refreshes the shell before reading the tree. The second test polls one chosen station from the
 * summary, sorts the rows and follows a row to its station's licence extension. The third test
 * checks that the summary releases its subscriptions when closed. The `button` helper finds a
 * command button by its lexicon label.
 */
package com.tridium.provisioningNiagara.ui.license;

import static com.tridium.provisioningNiagara.Supervisor.findAll;
import static com.tridium.provisioningNiagara.license.Licenses.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.license.BLicenseStatus;
import com.tridium.provisioningNiagara.license.BSupervisorLicenses;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.workbench.shell.BNiagaraWbShell;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.tree.TreeModel;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The supervisor's licence manager and the network licence summary. */
class LicenseViewsTest
{
  @Test
  void importExportDeleteDropAndSyncInTheLicenceManager(@TempDir Path home) throws Exception
  {
    // The supervisor has stations jace1 and jace2; the summary later shows one row for each.
    Supervisor sup = supervisor(home.toFile(), "2020-01-15", "2020-03-01");
    BSupervisorLicenses licenses = sup.client(sup.ext.getLicenses());
    assertTrue(Sys.getRegistry().getAgents(BSupervisorLicenses.TYPE).contains("provisioningNiagara:SupervisorLicenseManager"));
    BSupervisorLicenseManager view = new BSupervisorLicenseManager();
    BNiagaraWbShell shell = new BNiagaraWbShell();
    shell.show(view, licenses.getNavOrd(), licenses);
    BSupervisorLicenseTree tree = findAll(view, BSupervisorLicenseTree.class).get(0);
    // The licence is issued for jace1's host id, so the tree is expected to show it as the single
    // root.
    String hostId = host(sup, "jace1").get("hostId", null);
    Files.write(home.resolve("new.license"), license(hostId, "2020-06-01").getBytes(StandardCharsets.UTF_8));

    // This answers the file chooser. The test relies on the ord naming the file just written under
    // `home`.
    BDialog.user(BOrd.make("file:^new.license").get());
    button(view, "importFile").doClick();
    // The import runs asynchronously, so the test waits until the local database holds any host
    // id.
    Supervisor.await(() -> LicenseDatabase.LOCAL_INSTANCE.getHostIds().length > 0, "the import");
    // The tree only shows the new licence after a refresh.
    shell.getRefreshCommand().invoke();
    TreeModel model = tree.getModel();
    assertEquals(1, model.getRootCount(), String.valueOf(BDialog.shown()));
    assertEquals(hostId, model.getRoot(0).getText());
    assertEquals(1, model.getRoot(0).getChildCount());
    // The licence's generated time must equal the date given to `license`, here 2020-06-01.
    assertEquals(millis("2020-06-01"), LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostId)[0].getGenerated());
    // Selecting the licence node fills the view's text editor with that licence's details.
    tree.getSelection().select(model.getRoot(0).getChild(0));
    String details = findAll(view, BTextEditor.class).get(0).getText();
    assertTrue(details.contains("generated=\"2020-06-01\""), details);

    // The save chooser receives `^out.lar`; the export is checked only for a non-empty file.
    BDialog.user(new FilePath("^out.lar"));
    button(view, "exportFile").doClick();
    assertTrue(Files.size(home.resolve("out.lar")) > 0);
    // YES confirms the delete prompt. The removal is also asynchronous, hence the wait and the
    // refresh.
    BDialog.user(BDialog.YES);
    button(view, "delete").doClick();
    Supervisor.await(() -> LicenseDatabase.LOCAL_INSTANCE.getHostIds().length == 0, "the removal");
    shell.getRefreshCommand().invoke();
    assertEquals(0, model.getRootCount());

    // The exported archive is resolved as a file and dropped on the tree as a mark, the same way a
    // file dragged from Workbench would arrive.
    BIFile lar = (BIFile)BOrd.make("file:^out.lar").get();
    tree.drop(new TransferContext(tree, new TransferEnvelope(TransferFormat.mark, new Mark((BObject)lar)), true));
    Supervisor.await(() -> LicenseDatabase.LOCAL_INSTANCE.getHostIds().length > 0, "the archive's import");
    shell.getRefreshCommand().invoke();
    assertEquals(1, model.getRootCount());

    // The dialog count is recorded so that the message shown by the sync can be read at exactly
    // this index.
    int shown = BDialog.shown().size();
    button(view, "syncOnline").doClick();
    // The portal refuses the sync, and the test expects the licence already held to be left
    // unchanged.
    assertTrue(BDialog.shown().get(shown).contains("licence portal refused"), String.valueOf(BDialog.shown()));
    assertEquals(1, model.getRoot(0).getChildCount());
    assertEquals(millis("2020-06-01"), LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostId)[0].getGenerated());
  }

  @Test
  void pollTheChosenStationFromTheSummarySortAndFollowDetails(@TempDir Path home) throws Exception
  {
    Supervisor sup = supervisor(home.toFile(), "2020-01-15", "2020-03-01");
    // The licence is put straight into the local database, dated 2020-06-01, for jace1's host.
    LicenseDatabase.LOCAL_INSTANCE.add(parse(license(host(sup, "jace1").get("hostId", null), "2020-06-01")));
    BSupervisorLicenses licenses = sup.client(sup.ext.getLicenses());
    BNetworkLicenseSummary view = new BNetworkLicenseSummary();
    BNiagaraWbShell shell = new BNiagaraWbShell();
    shell.show(view, licenses.getNavOrd(), licenses);
    BTable table = findAll(view, BTable.class).get(0);
    TableModel rows = table.getModel();
    assertEquals(2, rows.getRowCount());
    // A key that contains a dot is used as a full lexicon prefix; see `button`.
    BButton poll = button(view, "NetworkLicenseSummary.pollCommand");

    // Only row 0 (jace1) is selected, so the poll should reach only that station.
    table.getSelection().select(0);
    assertTrue(rows.getValueAt(0, 0).toString().startsWith("jace1"));
    int shown = BDialog.shown().size();
    poll.doClick();
    assertTrue(BDialog.shown().get(shown).contains("licence portal refused"), String.valueOf(BDialog.shown()));
    // After the refusal the status column (2) stays `unknown`.
    assertEquals(BLicenseStatus.unknown, rows.getValueAt(0, 2));

    // The test writes brand.properties under the Niagara home and deletes it in the finally block,
    // so the setting applies only to this poll and never outlives the test.
    File brand = new File(Sys.getNiagaraHome(), "etc/brand.properties");
    brand.getParentFile().mkdirs();
    Files.write(brand.toPath(), "license.onlineRequest=false\n".getBytes());
    try
    {
      table.getSelection().select(0);
      poll.doClick();
    }
    finally
    {
      brand.delete();
    }
    // The poll finishes asynchronously; the test waits until jace1's row reads `outOfDate`.
    Supervisor.await(() -> rows.getValueAt(0, 2) == BLicenseStatus.outOfDate, "jace1's status");
    assertEquals(BLicenseStatus.unknown, rows.getValueAt(1, 2), "jace2 was not chosen");

    // Sorting the status column descending puts jace1 first, which holds only if `outOfDate` sorts
    // after `unknown`.
    rows.sortByColumn(2, false);
    assertTrue(rows.getValueAt(0, 0).toString().startsWith("jace1"), "outOfDate sorts after unknown");
    table.getSelection().select(0);
    // A press with click count 2 is a double click; the shell should then go to jace1's licence
    // station extension.
    table.getController().mousePressed(new BMouseEvent(0, table, 2, false));
    assertEquals(sup.station("jace1").getMixIn(BLicenseStationExt.TYPE).getNavOrd(), shell.getActiveOrd());

    // Sorting the last-update column ascending puts jace2 first because it has never been polled.
    rows.sortByColumn(3, true);
    assertTrue(rows.getValueAt(0, 0).toString().startsWith("jace2"), "never polled, jace2 sorts first by last update");
  }

  @Test
  void theSummaryLetsGoOfTheStationsWhenReloadedOrClosed(@TempDir Path home) throws Exception
  {
    Supervisor sup = supervisor(home.toFile(), "2020-01-15", "2020-03-01");
    BSupervisorLicenses licenses = sup.client(sup.ext.getLicenses());
    // The station's licence extension is reached through `licenses` by its slot path, so the test
    // watches the copy that the view subscribes to.
    BComponent ext = (BComponent)BOrd.make(sup.station("jace1").getMixIn(BLicenseStationExt.TYPE).getSlotPath().toString()).get(licenses);
    BNetworkLicenseSummary view = new BNetworkLicenseSummary();
    BNiagaraWbShell shell = new BNiagaraWbShell();
    shell.show(view, licenses.getNavOrd(), licenses);
    // The refresh loads the rows a second time. Deactivation must then release the subscriptions
    // from both loads.
    shell.getRefreshCommand().invoke();
    view.deactivated();
    assertFalse(ext.isSubscribed(), "rows of the closed view, loaded and reloaded, still subscribed");
    // Another refresh loads the view again, and the extension must be subscribed once more.
    shell.getRefreshCommand().invoke();
    assertTrue(ext.isSubscribed(), "the view loaded again hears the station");
  }

  /**
   * Builds the lexicon key from the command name. For example, "importFile" becomes
   * "SupervisorLicenseTree.importFile.label", while "NetworkLicenseSummary.pollCommand" becomes
   * "NetworkLicenseSummary.pollCommand.label". Buttons without a command are skipped. It fails the
   * test when no button carries that label.
   */
  static BButton button(BComponent view, String command)
  {
    String label = Lexicon.make("provisioningNiagara").getText(command.contains(".") ? command + ".label" : "SupervisorLicenseTree." + command + ".label");
    for (BButton b : findAll(view, BButton.class)) if (b.getCommand() != null && b.getCommand().getLabel().equals(label)) return b;
    throw new AssertionError("no button " + label);
  }

}
