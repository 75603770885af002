/*
 * Drives the Workbench job-builder and prototype views headlessly inside a BNiagaraWbShell. Each
 * test starts a Supervisor with its extension and shows a view in the shell. It finds buttons and
 * stage builders in the view's component tree, then clicks them like a user would. A submitted job
 * is read back through the shell's active ord and awaited until complete. Afterwards its effect is
 * checked on the simulated daemon hosts, the job lists and the job view.
 */
package com.tridium.provisioningNiagara;

import static com.tridium.provisioningNiagara.Supervisor.findAll;
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.batchJob.ui.BJobStageBuilder;
import com.tridium.batchJob.ui.ViewQueryParameter;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.software.BRebootJobStep;
import com.tridium.batchJob.ui.driver.BDeviceList;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.provisioningNiagara.ui.BNiagaraNetworkJobBuilder;
import com.tridium.provisioningNiagara.ui.BNiagaraNetworkJobList;
import com.tridium.provisioningNiagara.ui.BNiagaraNetworkJobView;
import com.tridium.provisioningNiagara.ui.BNiagaraNetworkPrototypeView;
import com.tridium.provisioningNiagara.ui.license.BUpdateLicensesStepFactory;
import com.tridium.provisioningNiagara.ui.station.BStationJobList;
import com.tridium.provisioningNiagara.ui.software.BRebootJobStepFactory;
import com.tridium.workbench.shell.BNiagaraWbShell;
import java.util.ArrayList;
import java.util.List;
import javax.baja.batchJob.BValueList;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.provisioningNiagara.BNiagaraNetworkJobPrototype;
import javax.baja.provisioningNiagara.license.BUpdateLicensesJobStep;
import javax.baja.ui.BDialog;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.ui.BButton;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;

/** The job builder on the network extension builds a job, submits it and hyperlinks to it. */
class JobBuilderTest
{
  @Test
  void buildAndSubmitARebootJobForTwoStations() throws Exception
  {
    // Two stations are declared at fresh ports. Each is then connected to its own daemon host
    // created in the loop below.
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port()).startExt();
    List<DaemonHost> hosts = new ArrayList<>();
    for (String name : new String[] { "jace1", "jace2" })
    {
      int port = Supervisor.port();
      DaemonHost host = Supervisor.host(port, name);
      // Gives each host a reboot delay of 200 so that the reboot step completes quickly within the
      // test.
      host.set("rebootMillis", "200");
      hosts.add(host);
      sup.connect(name, port, Supervisor.USER, Supervisor.PASSWORD);
    }
    // The session timestamps are captured before the job runs. A different value afterwards is the
    // evidence that a host rebooted; "" is returned if the value is unset.
    String[] stamps = { hosts.get(0).get("sessionTimestamp", ""), hosts.get(1).get("sessionTimestamp", "") };

    // Workbench finds the builder on the extension's type and goes to it with the stations in the view query
    TypeInfo view = null;
    // Scans the extension's agents for the type named NiagaraNetworkJobBuilder. If none matches,
    // view stays null and the assertNotNull below fails.
    for (int i = 0; i < sup.ext.getAgents().size(); i++)
      if (sup.ext.getAgents().get(i).getTypeName().equals("NiagaraNetworkJobBuilder")) view = sup.ext.getAgents().get(i);
    assertNotNull(view);
    BNiagaraNetworkJobBuilder builder = (BNiagaraNetworkJobBuilder)view.getInstance();
    BValueList stations = BValueList.make(new BValue[] { BString.make("jace1"), BString.make("jace2") });
    // The two station names are encoded as a BValueList into the "stations" view-query parameter.
    // This is how the builder is told which devices the job is for.
    BOrd ord = BOrd.make(sup.ext.getNavOrd(), new ViewQuery("provisioningNiagara:NiagaraNetworkJobBuilder?stations=" + ViewQueryParameter.encode(stations)));
    BNiagaraWbShell shell = new BNiagaraWbShell();
    shell.show(builder, ord, sup.ext);

    // The button is matched by its command label taken from the lexicon, so a renamed label
    // changes what the test looks for.
    BButton submit = find(builder, BButton.class, Lexicon.make("provisioningNiagara").getText("NiagaraNetworkJobBuilder.submit.label"));
    assertFalse(submit.isEnabled(), "no step yet");

    // the user adds a reboot step from the per-station stage's factories (the initial stage does not offer it)
    List<BJobStageBuilder> stages = findAll(builder, BJobStageBuilder.class);
    // stages.get(0) is the initial stage and get(1) the per-station stage, in the order findAll
    // returns them.
    assertFalse(java.util.Arrays.asList(stages.get(0).getFactories()).contains(BRebootJobStepFactory.INSTANCE));
    stages.get(1).add(BRebootJobStepFactory.INSTANCE);
    assertTrue(submit.isEnabled());
    submit.doClick();

    // A single submit produces exactly one hyperlink. The shell's active ord, resolved against the
    // supervisor station, yields the submitted job.
    assertEquals(1, shell.getHyperlinks().size());
    BNiagaraNetworkJob job = (BNiagaraNetworkJob)shell.getActiveOrd().get(sup.station);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job to end");
    assertEquals(BJobState.success, job.getJobState());
    // Takes the first reboot step under the for-each-station stage and checks that it records
    // which factory built it.
    BRebootJobStep step = (BRebootJobStep)job.getForEachStationStage().getSteps().getChildren(BRebootJobStep.class)[0];
    assertEquals(BRebootJobStepFactory.TYPE.getTypeSpec(), step.getFactoryType());
    for (int i = 0; i < 2; i++)
    {
      assertEquals(BJobState.success, job.getStationState("jace" + (i + 1)));
      assertNotEquals(stamps[i], hosts.get(i).get("sessionTimestamp", ""), "host " + i + " rebooted");
    }

    // the job lists on the extension and on a station's proxy show it; its view loads
    BNiagaraNetworkJobList list = new BNiagaraNetworkJobList();
    list.loadValue(sup.ext);
    assertSame(job, list.getTable().getJobModel().getJob(0));
    BStationJobList stationJobs = new BStationJobList();
    // The station job list is loaded from jace2's BStationProxy mix-in. A row count of 1 shows
    // that the job is linked to that station.
    stationJobs.loadValue(sup.station("jace2").getMixIn(BStationProxy.TYPE));
    assertEquals(1, stationJobs.getTable().getJobModel().getRowCount());
    BNiagaraNetworkJobView jobView = new BNiagaraNetworkJobView();
    jobView.loadValue(job);
    assertEquals(1, jobView.getSteps().getItemCount());
  }

  @Test
  void aPrototypeViewSavesItsJobAndSubmitsACopy() throws Exception
  {
    // The station is declared but never connected to a daemon host. The test only awaits
    // completion and does not assert success.
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    BNiagaraNetworkJobPrototype proto = new BNiagaraNetworkJobPrototype();
    sup.ext.add("proto", proto);
    BNiagaraWbShell shell = new BNiagaraWbShell();
    BNiagaraNetworkPrototypeView view = new BNiagaraNetworkPrototypeView();
    shell.show(view, proto.getNavOrd(), proto);
    List<BJobStageBuilder> stages = findAll(view, BJobStageBuilder.class);
    stages.get(0).add(BUpdateLicensesStepFactory.INSTANCE);
    findAll(view, BDeviceList.class).get(0).addDevices(new BString[] { BString.make("jace1") });
    // saveValue writes the view's edited stage and device list into the prototype's job. The
    // assertions then read them back from proto.getJobPrototype().
    view.saveValue();
    BNiagaraNetworkJob saved = (BNiagaraNetworkJob)proto.getJobPrototype();
    assertEquals("jace1", saved.getDevicesToProcess().getValue(0).toString());
    assertEquals(1, saved.getInitialStage().getSteps().getChildren(BUpdateLicensesJobStep.class).length);

    find(view, BButton.class, Lexicon.make("provisioningNiagara").getText("NiagaraNetworkJobBuilder.submit.label")).doClick();
    BNiagaraNetworkJob job = (BNiagaraNetworkJob)shell.getActiveOrd().get(sup.station);
    // The submitted job is a different object from the saved prototype job.
    assertNotSame(saved, job);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job to end");
  }

  @Test
  void copyTemplatesCopiesTheChosenFilesIntoTheTemplateCache() throws Exception
  {
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    // Writes a three-byte file under ^^templates. The size check at the end compares against these
    // 3 bytes.
    BIFile ntpl = BFileSystem.INSTANCE.makeFile(new FilePath("^^templates/boiler.ntpl"));
    try (java.io.OutputStream out = ntpl.getOutputStream()) { out.write(new byte[] { 1, 2, 3 }); }
    BNiagaraWbShell shell = new BNiagaraWbShell();
    BNiagaraNetworkJobBuilder builder = new BNiagaraNetworkJobBuilder();
    shell.show(builder, sup.ext.getNavOrd(), sup.ext);
    BButton copy = find(builder, BButton.class, Lexicon.make("provisioningNiagara").getText("NiagaraNetworkJobBuilder.copyTemplates.label"));
    // The first click runs with no answer given to BDialog.user. The second runs with the one-file
    // array as the chooser's result, so only the second click is expected to copy anything.
    BDialog.user();
    copy.doClick();                                   // the user cancels the file chooser
    BDialog.user((Object)new BIFile[] { ntpl });
    copy.doClick();
    BIFile cached = BFileSystem.INSTANCE.findFile(new FilePath("^templateCache/boiler.ntpl"));
    // On failure, the message includes BDialog.shown() to show which dialogs appeared.
    assertNotNull(cached, String.valueOf(BDialog.shown()));
    assertEquals(3, cached.getSize());
  }


  /**
   * Returns the first button of the given class whose command label equals label, searching with
   * Supervisor.findAll. Buttons without a command are skipped, and an AssertionError is thrown
   * when nothing matches.
   */
  static <T extends BButton> T find(BComponent root, Class<T> cls, String label)
  {
    for (T b : findAll(root, cls)) if (b.getCommand() != null && b.getCommand().getLabel().equals(label)) return b;
    throw new AssertionError("no button " + label);
  }
}
