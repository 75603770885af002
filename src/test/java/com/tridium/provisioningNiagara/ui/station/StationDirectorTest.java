/*
 * Drives a provisioning station director in a workbench shell against a simulated daemon host for
 * station jace1. The test checks a cancelled stop and kill, a confirmed stop, a restart and paused
 * output, then saves the auto-start setting. It streams the output to a file together with a
 * thread dump, and finally reboots the host. Each UI action goes through the button helper, which
 * finds a button by its lexicon label. The daemon host is the test's view of the station's real
 * state, and polling the proxy is what pushes changes to the director.
 */
package com.tridium.provisioningNiagara.ui.station;

import static com.tridium.provisioningNiagara.Supervisor.findAll;
import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.workbench.shell.BNiagaraWbShell;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.baja.file.BFileSystem;
import javax.baja.file.FileUtil;
import javax.baja.file.FilePath;
import javax.baja.sys.BComponent;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;

/** The station director on a station proxy runs the station's operations and shows its output. */
class StationDirectorTest
{
  @Test
  void stopThenStartFromTheDirectorAndStreamTheOutput() throws Exception
  {
    int daemonPort = Supervisor.port();
    DaemonHost host = Supervisor.host(daemonPort, "jace1");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    BStationProxy proxy = (BStationProxy)sup.station("jace1").getMixIn(BStationProxy.TYPE);
    proxy.invokeSync(BStationProxy.pollWithNotify, null, null);
    BNiagaraWbShell shell = new BNiagaraWbShell();
    BProvisioningStationDirector director = new BProvisioningStationDirector();
    shell.show(director, proxy.getNavOrd(), proxy);
    BStationProxyOutputPane pane = findAll(director, BStationProxyOutputPane.class).get(0);
    // The director only has output to test once the first start message has reached the pane.
    Supervisor.await(() -> pane.getText().contains("Station started: jace1"), "the output");

    BDialog.user();                                   // the user cancels the stop and the kill
    button(director, "command.stopStation").doClick();
    button(director, "command.killStation").doClick();
    assertTrue(host.isRunning("jace1"));
    // With a yes answer queued, the stop is confirmed and the host really stops the station.
    BDialog.user(BDialog.YES);
    button(director, "command.stopStation").doClick();
    assertFalse(host.isRunning("jace1"));
    proxy.invokeSync(BStationProxy.pollWithNotify, null, null);   // the proxy's events refresh the director
    // After the poll, some label in the director must read exactly idle, which shows the stopped
    // state reached the view.
    assertTrue(findAll(director, BLabel.class).stream().anyMatch(l -> l.getText().equals("idle")), "status");
    button(director, "command.startStation").doClick();
    assertTrue(host.isRunning("jace1"));
    // Split drops trailing empty strings, so length 3 means two occurrences with text after the
    // second. For example, "A Station started: jace1 B Station started: jace1\n" gives three
    // parts, the first start's message and this one.
    Supervisor.await(() -> pane.getText().split("Station started: jace1").length == 3, "the output of the start");

    // paused output waits until the user resumes it
    button(director, "pauseOutputCommand.pauseOutput").doClick();
    host.appendOutput("jace1", "while paused");
    // The 300 ms sleep gives the appended line time to arrive if pausing did not hold it back.
    Thread.sleep(300);
    assertFalse(pane.getText().contains("while paused"));
    // The load-output command resumes the pane, and the held line must then appear.
    button(director, "pauseOutputCommand.loadOutput").doClick();
    Supervisor.await(() -> pane.getText().contains("while paused"), "the resumed output");

    // the user unchecks auto-start and saves
    findAll(director, BCheckBox.class).get(0).doClick();
    shell.getSaveCommand().invoke();
    // The save has to reach the daemon, so the test waits until the host's autoStart value reads
    // false.
    Supervisor.await(() -> "false".equals(host.getStationValue("jace1", "autoStart", null)), "the start settings");

    // Stream Output: the output goes to the chosen file until its window closes
    BDialog.user(new FilePath("^outputs/jace1"));
    button(director, "command.streamOutput").doClick();
    // The stream window is taken to be the first open frame.
    BFrame frame = BFrame.openFrames().get(0);
    BStationProxyOutputPane framePane = findAll(frame, BStationProxyOutputPane.class).get(0);
    // The window replays the earlier output, so the line written while paused shows up there too.
    Supervisor.await(() -> framePane.getText().contains("while paused"), "the window's output");
    button(frame, "command.dumpThread").doClick();
    Supervisor.await(() -> framePane.getText().contains("Thread dump for station jace1"), "the thread dump");
    for (BButton b : findAll(frame, BButton.class)) if (b.getText().equals("Close")) b.doClick();
    assertFalse(frame.isOpen());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The test expects .txt added to the chosen path.
    FileUtil.pipe(BFileSystem.INSTANCE.findFile(new FilePath("^outputs/jace1.txt")).getInputStream(), out);
    String text = out.toString("UTF-8");
    // The file must start with the first start message, so it holds output from before the stream
    // began, and it must also hold the later thread dump.
    assertTrue(text.startsWith("Station started: jace1") && text.contains("Thread dump for station jace1"), text);

    // the host goes down: the director shows the proxy-down label
    host.set("rebootMillis", "60000");
    host.reboot();
    proxy.invokeSync(BStationProxy.pollWithNotify, null, null);
    // When the proxy is down, the director's whole content is a single label with the lexicon's
    // proxyDown text.
    assertEquals(Lexicon.make("provisioningNiagara").getText("ProvisioningStationDirector.proxyDown"), ((BLabel)director.getContent()).getText());
  }

  /**
   * Builds the label as ProvisioningStationDirector.<key>.label, so command.stopStation looks up
   * ProvisioningStationDirector.command.stopStation.label. Buttons without a command are skipped,
   * the first match is returned, and no match fails the test.
   */
  static BAbstractButton button(BComponent root, String key)
  {
    String label = Lexicon.make("provisioningNiagara").getText("ProvisioningStationDirector." + key + ".label");
    for (BAbstractButton b : findAll(root, BAbstractButton.class)) if (b.getCommand() != null && b.getCommand().getLabel().equals(label)) return b;
    throw new AssertionError("no button " + label);
  }

}
