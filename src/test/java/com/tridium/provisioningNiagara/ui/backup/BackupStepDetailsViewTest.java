/*
 * Backs up a station while its system passphrase is "alpha", then changes the passphrase to "beta"
 * and edits a station file, so that a restore has something visible to undo. The test loads the
 * backup's step details into a small pane and checks that the backup file appears among the
 * labels. It then presses restore twice. In the first round every answer is wrong, and the test
 * expects no job and a validation error. In the second round the right passphrase comes second,
 * and the test expects a successful job that brings back the file and the passphrase. The `type`
 * helper builds each dialog answer.
 */
package com.tridium.provisioningNiagara.ui.backup;

import static com.tridium.provisioningNiagara.Supervisor.findAll;
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import com.tridium.provisioningNiagara.backup.BBackupStepDetails;
import com.tridium.workbench.fieldeditors.BPasswordFE;
import com.tridium.workbench.shell.BNiagaraWbShell;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;
import javax.baja.batchJob.BBatchJob;
import javax.baja.job.BJobState;
import javax.baja.provisioningNiagara.ProvisioningNiagaraManager;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import org.junit.jupiter.api.Test;

/** Restore a backup from its step details view, the user giving the backup's passphrase. */
class BackupStepDetailsViewTest
{
  @Test
  void restoreAsksForTheBackupsPassphraseUpToThreeTimesThenRestoresTheStation() throws Exception
  {
    // Two separate ports: `fox` is where the remote station listens, and `daemon` is its platform
    // host's port, which the supervisor connects through.
    int fox = Supervisor.port(), daemon = Supervisor.port();
    Supervisor sup = new Supervisor("jace1=localhost:" + fox).startExt();
    DaemonHost host = Supervisor.host(daemon, "jace1");
    // The file is written before the backup, so the "original" text later proves that the restore
    // put the backed-up copy back.
    File notes = new File(host.getStationDir("jace1"), "notes.txt");
    Files.write(notes.toPath(), "original".getBytes());
    Supervisor.remoteStation("jace1", host, fox);
    sup.connect("jace1", daemon, Supervisor.USER, Supervisor.PASSWORD);
    // The backup is taken while the passphrase is "alpha". The test later expects "alpha" back and
    // only accepts that answer to the prompt.
    host.set("systemPassPhrase", "alpha");
    // `startBackup` returns an ord, which is resolved against the supervisor station to reach the
    // running batch job.
    BBatchJob backup = (BBatchJob)((BBackupStationExt)sup.station("jace1").getMixIn(BBackupStationExt.TYPE)).startBackup().get(sup.station);
    Supervisor.await(() -> backup.getJobState().isComplete(), "the backup");
    // Only one backup has been made, so the first step details in the list for jace1 belong to it.
    BBackupStepDetails details = (BBackupStepDetails)ProvisioningNiagaraManager.make(sup.station).getBackupManager()
      .listBackupStepDetails(sup.station("jace1"))[0];
    // Both changes come after the backup completes, so the restore must undo each of them.
    host.set("systemPassPhrase", "beta");
    Files.write(notes.toPath(), "changed".getBytes());

    // Workbench shows the step's details with the view its registry names for them, on the supervisor reached over fox
    assertTrue(Sys.getRegistry().getAgents(BBackupStepDetails.TYPE).contains("provisioningNiagara:BackupStepDetailsView"));
    BNiagaraWbShell shell = new BNiagaraWbShell();
    BGridPane upper = new BGridPane(2);
    BButtonPane buttons = new BButtonPane();
    BEdgePane owner = new BEdgePane(upper, buttons, null, null, null);
    shell.setContent(owner);
    // The view fills `upper` with labels and `buttons` with its commands. No log model is passed.
    new BBackupStepDetailsView().loadDetails(owner, sup.client(sup.ext), details, upper, buttons, null);
    String file = details.getBackupFileOrd().toString();
    // The label shows only the tail of the backup file ord, so the test checks for a suffix rather
    // than equality.
    assertTrue(findAll(upper, BLabel.class).stream().anyMatch(l -> file.endsWith(l.getText())), file);
    BButton restore = findAll(buttons, BButton.class).get(0);

    // The answers follow the dialogs in order: YES confirms the restore, then three passphrase
    // prompts receive "beta", "gamma" and "beta". None of them is "alpha".
    BDialog.user(BDialog.YES, type("beta"), BDialog.OK, type("gamma"), BDialog.OK, type("beta"), BDialog.OK);
    restore.doClick();
    // No hyperlink means that no restore job was opened after three failed tries.
    assertTrue(shell.getHyperlinks().isEmpty());
    assertTrue(BDialog.shown().get(BDialog.shown().size() - 1).contains("Could not validate the passphrase"), String.valueOf(BDialog.shown()));

    // The second attempt fails once and then gives "alpha", so a correct answer within three tries
    // lets the restore go ahead.
    BDialog.user(BDialog.YES, type("beta"), BDialog.OK, type("alpha"), BDialog.OK);
    restore.doClick();
    // The shell was sent to the restore job, so its active ord resolves to that job.
    BBatchJob job = (BBatchJob)shell.getActiveOrd().get(sup.station);
    Supervisor.await(() -> job.getJobState().isComplete(), "the restore");
    assertEquals(BJobState.success, job.getJobState());
    assertEquals("original", new String(Files.readAllBytes(notes.toPath())));
    assertEquals("alpha", host.get("systemPassPhrase", ""));
  }

  /**
   * Returns a dialog answer that types the passphrase into the first password field editor found
   * in the dialog.
   */
  static Consumer<BDialog> type(String passphrase) { return d -> findAll(d, BPasswordFE.class).get(0).setText(passphrase); }

}
