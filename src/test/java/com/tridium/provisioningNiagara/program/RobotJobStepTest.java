/*
 * Runs a provisioning robot on two remote stations as a step of a Niagara network job, then checks
 * each station's result. Run builds the whole scenario in its constructor: it starts a supervisor
 * with two Fox addresses, starts a host per station with baja at 4.10.1, and connects the
 * supervisor to each host's daemon. It then compiles the robot source in-process, stores the class
 * bytes, class name and dependency string in the robot code, and submits a job holding one
 * BRobotJobStep. The constructor blocks until the job completes, so the tests only read
 * per-station state and BRobotStepDetails afterwards. The three tests differ only in source or
 * dependencies: a met dependency, an unmet one, and a robot that throws.
 */
package com.tridium.provisioningNiagara.program;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.program.BRobotCode;
import com.tridium.provisioningNiagara.Supervisor;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.job.BJobState;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BBlob;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.tools.JavaCompiler;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;

/** A provisioning robot run on each station of a job through the station's ProgramService. */
class RobotJobStepTest
{
  /**
   * The robot adds a folder named fromRobot to whichever station runs it and logs one line naming
   * that station; the first test checks both the component and this exact log text.
   */
  static final String SOURCE = "public class AddFolder extends com.tridium.program.Robot {\n"
    + "  public void run() {\n"
    + "    javax.baja.sys.BStation s = javax.baja.sys.Sys.getStation();\n"
    + "    s.add(\"fromRobot\", new javax.baja.util.BFolder());\n"
    + "    log.println(\"added fromRobot to \" + s.getStationName());\n"
    + "  }\n"
    + "}\n";

  @Test
  void robotAddsAComponentToEachStationAndItsLogIsKept() throws Exception
  {
    // The dependency baja=4.10 is met because each host reports baja 4.10.1.
    Run run = new Run(SOURCE, "baja=4.10");
    assertEquals(BJobState.success, run.state("jace1"));
    assertEquals(BJobState.success, run.state("jace2"));
    for (int i = 0; i < 2; i++)
    {
      BStation remote = run.remotes[i];
      assertNotNull(remote.get("fromRobot"), remote.getStationName());
      BRobotStepDetails details = run.details("jace" + (i + 1));
      assertTrue(details.getRobotResult().getSuccess());
      assertEquals("added fromRobot to jace" + (i + 1), details.getRobotResult().getLog().trim());
      assertEquals(SOURCE, details.getRobotSource());
    }
  }

  @Test
  void anUnmetDependencyFailsTheStepBeforeTheRobotRuns() throws Exception
  {
    // No host has kitControl, so the step fails with the dependency message and the robot never
    // runs, which the missing fromRobot component confirms.
    Run run = new Run(SOURCE, "baja=4.10;kitControl");
    assertEquals(BJobState.failed, run.state("jace1"));
    assertEquals("Station jace1 does not meet the robot dependency kitControl",
      run.details("jace1").log().getItems()[0].getMessage());
    assertNull(run.remotes[0].get("fromRobot"));
  }

  @Test
  void aRobotThatThrowsFailsTheStepWithItsCause() throws Exception
  {
    // The inserted check throws whenever a station exists, so the robot always fails before adding
    // anything; the empty dependency string leaves nothing to block it.
    Run run = new Run(SOURCE.replace("s.add(", "if (s != null) throw new IllegalStateException(\"no room\"); s.add("), "");
    BRobotStepDetails details = run.details("jace2");
    assertEquals(BJobState.failed, details.getState());
    assertEquals("java.lang.IllegalStateException: no room", details.log().getItems()[0].getMessage());
    // The robot log holds the exception's stack trace, including the frame in AddFolder.run.
    assertTrue(details.getRobotResult().getLog().contains("at AddFolder.run"), details.getRobotResult().getLog());
  }

  /** Two stations on their hosts (each with baja 4.10.1), a robot compiled from SOURCE, and the job that ran it. */
  static final class Run
  {
    final Supervisor sup;
    final BStation[] remotes = new BStation[2];
    /**
     * The job names both stations, so its for-each-station stage yields one details entry per
     * station on the step.
     */
    final BNiagaraNetworkJob job = new BNiagaraNetworkJob(new String[] { "jace1", "jace2" });

    Run(String source, String dependencies) throws Exception
    {
      // Both Fox ports are taken before the supervisor starts, because its station entries need
      // the addresses that the remote stations later listen on.
      int[] fox = { Supervisor.port(), Supervisor.port() };
      sup = new Supervisor("jace1=localhost:" + fox[0], "jace2=localhost:" + fox[1]).startExt();
      for (int i = 0; i < 2; i++)
      {
        int daemon = Supervisor.port();
        // Each station gets its own daemon port and host, and the supervisor connects to that
        // daemon only after the remote station is up.
        DaemonHost host = Supervisor.host(daemon, "jace" + (i + 1));
        host.setModule("baja", "4.10.1");
        remotes[i] = Supervisor.remoteStation("jace" + (i + 1), host, fox[i]);
        sup.connect("jace" + (i + 1), daemon, Supervisor.USER, Supervisor.PASSWORD);
      }
      BProvisioningRobot robot = new BProvisioningRobot();
      robot.setSource(source);
      BRobotCode code = robot.getRobotCode();
      code.setClassName("AddFolder");
      // Robot code carries compiled bytes, not source; the source set above is what the details
      // later report as getRobotSource.
      code.setClassFile(BBlob.make(compile("AddFolder", source)));
      code.setDependencies(dependencies);
      sup.station.add("robot", robot);

      job.addStep(new BRobotJobStep(robot));
      ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, null);
      // Waiting for completion makes every later read of step details see final states.
      Supervisor.await(() -> job.getJobState().isComplete(), "the job");
    }

    BJobState state(String station) { return details(station).getState(); }

    BRobotStepDetails details(String station)
    {
      // The step's details hang under it as children named after each station, and the test takes
      // the first BRobotJobStep in the stage.
      BRobotJobStep step = job.getForEachStationStage().getSteps().getChildren(BRobotJobStep.class)[0];
      return (BRobotStepDetails)step.get(station);
    }
  }

  /** The class file of a source, compiled with the JDK's compiler against the test class path. */
  static byte[] compile(String className, String source) throws Exception
  {
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    // The class file is written to a fresh temporary directory, from which it is read back by
    // name.
    Path out = Files.createTempDirectory("robot");
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null))
    {
      fm.setLocation(StandardLocation.CLASS_OUTPUT, Collections.singleton(out.toFile()));
      // The source is served from memory through a string: URI named after the class, so the
      // compiler sees a file called AddFolder.java.
      SimpleJavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + className + ".java"),
        SimpleJavaFileObject.Kind.SOURCE)
      {
        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) { return source; }
      };
      // Passing the test's own class path lets the robot resolve com.tridium.program.Robot and the
      // baja classes; the assertion stops the test if compilation fails.
      assertTrue(javac.getTask(null, fm, null, java.util.Arrays.asList("-classpath", System.getProperty("java.class.path")),
        null, Collections.singleton(file)).call());
    }
    // A class in the default package lands directly in the output directory as Name.class.
    return Files.readAllBytes(out.resolve(className + ".class"));
  }
}
