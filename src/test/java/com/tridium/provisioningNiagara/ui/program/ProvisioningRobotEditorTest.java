/*
 * Tests the robot editor end to end. In the first test a supervisor with one remote station and a
 * `BProvisioningRobot` component gets `ROBOT` typed into the editor, then compiled and submitted.
 * The shell then moves to the job builder, whose Submit button starts a network job that runs the
 * robot on jace1. The robot's step details view offers buttons that show the robot's source and
 * its log. The second test breaks one line of the source and checks that the error names the line,
 * that the editor selects it, and that saving keeps the text but leaves the robot uncompiled. The
 * `button` helper searches a component tree depth first by command label.
 */
package com.tridium.provisioningNiagara.ui.program;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.batchJob.ui.JobTable;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.provisioningNiagara.program.BProvisioningRobot;
import com.tridium.provisioningNiagara.program.BRobotJobStep;
import com.tridium.provisioningNiagara.program.BRobotStepDetails;
import com.tridium.provisioningNiagara.ui.BNiagaraNetworkJobBuilder;
import com.tridium.workbench.shell.BNiagaraWbShell;
import javax.baja.job.BJobState;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BStation;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.sys.BComponent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;

/** A robot written in the editor, compiled, submitted to a station and run; its step details show source and log. */
class ProvisioningRobotEditorTest
{
  /**
   * The first line lists the robot's dependencies, which are expected to parse to {"program"}.
   * `run` adds a folder named "fromEditor" to the station it runs on and writes one log line.
   */
  static final String ROBOT = "// depends: program\n"
    + "public class RobotImpl extends com.tridium.program.Robot {\n"
    + "  public void run() {\n"
    + "    javax.baja.sys.Sys.getStation().add(\"fromEditor\", new javax.baja.util.BFolder());\n"
    + "    log.println(\"added fromEditor\");\n"
    + "  }\n"
    + "}\n";

  @Test
  void aRobotWrittenInTheEditorIsCompiledSubmittedAndRun() throws Exception
  {
    int fox = Supervisor.port(), daemon = Supervisor.port();
    Supervisor sup = new Supervisor("jace1=localhost:" + fox).startExt();
    DaemonHost host = Supervisor.host(daemon, "jace1");
    // The remote host reports baja and program modules, and the robot's declared dependency names
    // program.
    host.setModule("baja", "4.10.1");
    host.setModule("program", "4.10.1");
    BStation remote = Supervisor.remoteStation("jace1", host, fox);
    sup.connect("jace1", daemon, Supervisor.USER, Supervisor.PASSWORD);
    BProvisioningRobot robot = new BProvisioningRobot();
    sup.station.add("robot", robot);

    BNiagaraWbShell shell = new BNiagaraWbShell();
    BProvisioningRobotEditor editor = new BProvisioningRobotEditor();
    shell.show(editor, robot.getNavOrd(), robot);
    // A new robot opens with boilerplate that already starts with the dependency header.
    assertTrue(editor.getSource().startsWith("// depends: program"), "the boilerplate");
    editor.editor.setText(ROBOT);

    // Compile and Submit: the user checks the only station and presses OK; the editor goes to the job builder
    BDialog.user(BDialog.OK);
    ((BButton)editor.getViewToolBar().get("compileAndSubmit")).doClick();
    // A single hyperlink, to the job builder, is the sign that the compile and submit both went
    // through.
    Supervisor.await(() -> shell.getHyperlinks().size() == 1, "the hyperlink to the job builder");
    assertEquals("Compiled", editor.status.getText());
    assertEquals(ROBOT, robot.getSource());
    // The compiled code gets a generated class name beginning "Code" rather than the source's
    // "RobotImpl".
    assertTrue(robot.getRobotCode().getClassName().startsWith("Code"), robot.getRobotCode().getClassName());
    assertArrayEquals(new String[] { "program" }, robot.getRobotCode().parseDependencies());

    BNiagaraNetworkJobBuilder builder = new BNiagaraNetworkJobBuilder();
    // The builder is shown at the ord the hyperlink led to, with the supervisor extension as its
    // target.
    shell.show(builder, shell.getActiveOrd(), sup.ext);
    String submit = Lexicon.make("provisioningNiagara").getText("NiagaraNetworkJobBuilder.submit.label");
    button(builder, submit).doClick();
    BNiagaraNetworkJob job = (BNiagaraNetworkJob)shell.getActiveOrd().get(sup.station);
    Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    assertEquals(BJobState.success, job.getJobState());
    // The folder found on the remote station shows that the robot ran there rather than on the
    // supervisor.
    assertNotNull(remote.get("fromEditor"));

    // the step details view shows the robot's source and its log
    BRobotStepDetails details = (BRobotStepDetails)job.getForEachStationStage().getSteps()
      .getChildren(BRobotJobStep.class)[0].get("jace1");
    BButtonPane buttons = new BButtonPane();
    new BRobotStepDetailsView().loadDetails(builder, job, details, new BGridPane(), buttons, new JobTable.LogModel());
    // Clearing the dialog record maps index 0 and index 1 to the two buttons in the order they are
    // clicked.
    BDialog.shown().clear();
    for (BButton b : buttons.getChildren(BButton.class)) b.doClick();
    assertEquals("Robot Source: " + ROBOT, BDialog.shown().get(0));
    // The log ends with the newline from `println`, hence the `trim`.
    assertEquals("Robot Log: added fromEditor", BDialog.shown().get(1).trim());
  }

  @Test
  void aSyntaxErrorIsReportedWithItsLineAndNotSavedAsCompiled() throws Exception
  {
    Supervisor sup = new Supervisor().startExt();
    BProvisioningRobot robot = new BProvisioningRobot();
    sup.station.add("robot", robot);
    BNiagaraWbShell shell = new BNiagaraWbShell();
    BProvisioningRobotEditor editor = new BProvisioningRobotEditor();
    shell.show(editor, robot.getNavOrd(), robot);
    // Dropping the semicolon makes the fourth source line, the `add` call, a syntax error.
    editor.editor.setText(ROBOT.replace("new javax.baja.util.BFolder());", "new javax.baja.util.BFolder()"));

    ((BButton)editor.getViewToolBar().get("compile")).doClick();
    Supervisor.await(() -> editor.status.getText().equals("Compile failed, see the console"), "the error status");
    // The compiler reports the error as ".java:4"; `(?s)` lets the match run across the console's
    // newlines.
    assertTrue(shell.openConsole().getOutput().matches("(?s).*\\.java:4: error: .*"), shell.openConsole().getOutput());
    assertEquals(3, editor.editor.getSelection().getStart().getLine(), "the editor selects the line in error");
    // Saving after a failed compile keeps the typed source (still without its semicolon), but
    // leaves no class name and a checksum of 0.
    editor.saveValue();
    assertTrue(robot.getSource().contains("BFolder()\n"));
    assertEquals("", robot.getRobotCode().getClassName());
    assertEquals(0, robot.getChecksum());
  }

  /**
   * Checks each child before descending into it, and returns null when no button in the subtree
   * has a command with that label.
   */
  static BButton button(BComponent root, String label)
  {
    for (BComponent c : root.getChildComponents())
    {
      if (c instanceof BButton && ((BButton)c).getCommand() != null && ((BButton)c).getCommand().getLabel().equals(label)) return (BButton)c;
      BButton b = button(c, label);
      if (b != null) return b;
    }
    return null;
  }
}
