/*
 * Runs a provisioning robot's code on a remote station through its ProgramService, as one step of
 * a batch job. The step stores only an ord to the robot and resolves it when run. makeDetails adds
 * a hidden BRobotStepDetails child for each station. doRun checks the platform connection, host
 * version and the robot's module dependencies, then engages a Fox proxy session, runs the robot
 * remotely and records its BRobotResult in those details. The BIEncodable methods serialize the
 * step as just that ord.
 */
package com.tridium.provisioningNiagara.program;

import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.program.BProgramService;
import com.tridium.program.BRobotCode;
import com.tridium.program.BRobotResult;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.util.TimeFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.fox.BFoxProxySession;
import javax.baja.io.BIEncodable;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Job step that runs a provisioning robot on a station.
 */
@NiagaraType
@NiagaraSlots(
  properties = {
    @NiagaraProperty(
      name = "robotOrd",
      type = "baja:Ord",
      defaultValue = "BOrd.NULL",
      flags = Flags.READONLY
    )
  }
)
public class BRobotJobStep
  extends BDeviceJobStep
  implements BIEncodable
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //@formatter:off

  // <editor-fold desc="robotOrd">

  /**
   * Slot for the {@code robotOrd} property.
   * @see #getRobotOrd
   * @see #setRobotOrd
   */
  public static final Property robotOrd = newProperty(Flags.READONLY, BOrd.NULL, null);

  /**
   * Get the {@code robotOrd} property.
   * @see #robotOrd
   */
  public BOrd getRobotOrd() { return (BOrd)get(robotOrd); }

  /**
   * Set the {@code robotOrd} property.
   * @see #robotOrd
   */
  public void setRobotOrd(BOrd v) { set(robotOrd, v, null); }

  //</editor-fold>

  //@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BRobotJobStep.class);

  public BRobotJobStep()
  {
  }

  // <editor-fold desc="BRobotJobStep(BProvisioningRobot)">

  /**
   * Construct a new instance
   * @param robot subtype of {@link BProvisioningRobot}
   */
  public BRobotJobStep(BProvisioningRobot robot)
  {
    // Stores the robot's ord in space rather than the robot itself; getRobot later resolves it
    // against the batch job service.
    setRobotOrd(robot.getOrdInSpace());
  }

  // </editor-fold>

  @Override
  protected BDeviceStepDetails makeDetails(BDevice device) {
    // Cast because this step targets Niagara stations only; the details child is named by the
    // escaped station name and hidden from normal views.
    BNiagaraStation station = (BNiagaraStation)device;
    BRobotStepDetails details = new BRobotStepDetails(station, this);
    add(SlotPath.escape(station.getStationName()), details, Flags.HIDDEN);
    return details;
  }

  /**
   * @param service        The BBatchJobService driving the operation.
   * @param details        The BDeviceStepDetails to store step results.
   * @param device         The BDevice on which to perform the operation.
   * @param op             The DeviceNetworkJobOp to (concurrently) execute.
   */
  @Override
  protected void doRun(BBatchJobService service, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op) throws Exception {
    // Check order matters. A null daemon session skips the version test, an unoperational
    // connection is then reported with its status, and only after that is a missing session
    // reported as unavailable.
    BPlatformConnection conn = (BPlatformConnection)device.getMixIn(BPlatformConnection.TYPE);
    BDaemonSession ds = conn.getDaemonSession();
    if (ds != null && !ds.getHostProperties().isNiagara4())
    {
      details.failed("provisioningNiagara", "RobotJobStep.axStation", new String[] {device.getDisplayName(null)});
      details.complete(BJobState.failed);
      return;
    }

    if (conn.isUnoperational())
    {
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnoperational",
        new String[] {device.getDisplayName(null), BFormat.getEncodedPattern(conn.getStatus())});
      details.complete(BJobState.failed);
      return;
    }

    if (ds == null)
    {
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnavailable", new String[]{device.getDisplayName(null)});
      details.complete(BJobState.failed);
      return;
    }

    // Resolves the robot through the ord, using the batch job service as the base.
    BRobotCode code = getRobot(service).getRobotCode();

    //check platform modules first
    BRemoteDaemonPlatform rdp = BRemoteDaemonPlatform.make(ds, null, false);
    // Dependencies are checked against the remote platform before any station session is engaged.
    // The first unmet module fails the step and names that module.
    rdp.checkSession();
    for (String dep : code.parseDependencies())
    {
      if (!rdp.meets(BDependency.forModule(dep)))
      {
        details.failed("provisioningNiagara", "RobotJobStep.unmetDependency", new String[]{device.getDisplayName(null), dep});
        details.complete(BJobState.failed);
        return;
      }
    }

    BFoxProxySession fps = BProvisioningNiagaraNetworkExt.getFoxProxySession((BNiagaraStation)device);
    // Start-time key shared by engageNoRetry and the disengage in the finally block.
    String interest = "robotStep" + TimeFormat.format(details.getStartTime(), TIMESTAMP_FORMAT);

    fps.engageNoRetry(interest);
    try
    {
      BOrd orProgramService = BOrd.make("service:program:ProgramService");
      // Resolved through the proxy session, so this is the remote station's ProgramService.
      BProgramService programService = (BProgramService)orProgramService.get(fps);
      // Leases the remote service proxy before an action is invoked on it.
      programService.lease(1);
      // The result is stored in the details whether the robot succeeded or not, so its output is
      // kept either way.
      BRobotResult rr = programService.runRobot(code);
      ((BRobotStepDetails) details).setRobotResult(rr);

      // A failed robot fails the step with the robot's own fail cause; on success this method
      // leaves details as they are.
      if (!rr.getSuccess())
      {
        details.failed("program", rr.getFailCause());
        details.complete(BJobState.failed);
      }
    }
    finally
    {
      fps.disengage(interest);
    }
  }

  // The base is the object the relative robot ord is resolved against; here doRun passes the batch
  // job service.
  protected BProvisioningRobot getRobot(BObject base)
  {
    return (BProvisioningRobot)getRobotOrd().get(base);
  }

  @Override
  public BIcon getIcon() { return ICON; }

  @Override
  public String toString(Context cx) { return getLexicon().getText("RobotJobStep.display"); }

  // Encoding and decoding carry only the robot ord. Decoding ignores this instance's state and
  // returns a new step built from the ord that was read.
  @Override
  public void encode(DataOutput out) throws IOException
  {
    getRobotOrd().encode(out);
  }

  @Override
  public BObject decode(DataInput in) throws IOException
  {
    BRobotJobStep step = new BRobotJobStep();
    step.setRobotOrd((BOrd)BOrd.DEFAULT.decode(in));
    return step;
  }

  @Override
  public String encodeToString() throws IOException
  {
    return getRobotOrd().encodeToString();
  }

  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    BRobotJobStep step = new BRobotJobStep();
    step.setRobotOrd((BOrd)BOrd.DEFAULT.decodeFromString(s));
    return step;
  }

  // Same compact date_time stamp used for the interest key.
  public static final BFacets TIMESTAMP_FORMAT = BFacets.make(
      new String[] {"timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds" },
      new BIDataValue[] {BString.make("YYYYMMDD_HHmmss"), BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE }
  );

  private static final BIcon ICON = BIcon.std("script.png");

}
