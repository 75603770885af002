/*
 * Runs a provisioning robot on one Niagara station as a device step of a batch job. makeDetails
 * first attaches a hidden per-station details child. doRun then checks the station's platform
 * connection and the robot's module dependencies. It then engages a Fox proxy session and calls
 * the station's program service to run the robot code, storing the result on those details. The
 * robot is located only through robotOrd, which is also the whole of what encode and decode write
 * and read.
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
public class BRobotJobStep
  extends BDeviceJobStep
  implements BIEncodable
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
  
  /*+ 
     <property name="robotOrd" type="baja:Ord"
               default="BOrd.NULL"
               flags="r" /> 
  +*/
 
  ////////////////////////////////////////////////////////////////
  // Property Accessors 
  ////////////////////////////////////////////////////////////////

  public BOrd getRobotOrd()
  {
    return (BOrd)get(robotOrd);
  }
  
  public void setRobotOrd(BOrd v)
  {
    set(robotOrd, v, null);
  }
  
  // BComponent
  public Type getType() { return TYPE; }
  
  ////////////////////////////////////////////////////////////////
  // BdeviceJobStep
  ////////////////////////////////////////////////////////////////
  
  protected BDeviceStepDetails makeDetails(BDevice device)
  {
    // The device must be a BNiagaraStation or the cast throws. The slot name is the escaped
    // station name, so names with characters not allowed in slot names still give a valid slot.
    BNiagaraStation station = (BNiagaraStation)device;
    BRobotStepDetails details = new BRobotStepDetails(station, this);
    add(SlotPath.escape(station.getStationName()), details, Flags.HIDDEN);
    return details;
  }
  
  protected void doRun(final BBatchJobService service, 
                       BDeviceStepDetails details,
                       BDevice device, 
                       DeviceNetworkJobOp op)
    throws Exception
  {
    // The daemon session is read before the checks; the unoperational test below takes priority
    // over a missing session.
    BPlatformConnection platConnExt = (BPlatformConnection)device.getMixIn(BPlatformConnection.TYPE);
    BDaemonSession daemonSession = platConnExt.getDaemonSession();

    if (platConnExt.isUnoperational())
    {
      // The connection status is passed through BFormat.getEncodedPattern before going into the
      // lexicon message arguments.
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnoperational", new String[] {device.getDisplayName(null), BFormat.getEncodedPattern(platConnExt.getStatus())});
      details.complete(BJobState.failed); 
      return; 
    }

    // With no daemon session there is no way to query the remote platform, so the step fails
    // without touching the station.
    if (daemonSession == null)
    {
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnavailable", new String[] {device.getDisplayName(null)});
      details.complete(BJobState.failed); 
      return; 
    }
    
    BProgramService programService;
    // The robot ord is resolved against the batch job service, so it must be reachable from that
    // base.
    BRobotCode robotCode = getRobot(service).getRobotCode();
    
    String[] dependencies = robotCode.parseDependencies();
    // The session is checked once here, before any dependency query uses the platform.
    BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(daemonSession, null, false);
    platform.checkSession();

    // Stops at the first unmet module, so only that one dependency is reported in the failure.
    for (int i = 0; i < dependencies.length; i++)
    {
      if (!platform.meets(BDependency.forModule(dependencies[i])))
      {
        details.failed("provisioningNiagara", "RobotJobStep.unmetDependency", new String[] {device.getDisplayName(null), dependencies[i]});
        details.complete(BJobState.failed);
        return;
      }
    }
    
    BNiagaraStation niagaraStation = (BNiagaraStation)device;
    BFoxProxySession session = BProvisioningNiagaraNetworkExt.getFoxProxySession(niagaraStation);
    
    // robot steps run on station are differentiated by timestamp.
    final String contextName = "robotStep" + TimeFormat.format(details.getStartTime(), TIMESTAMP_FORMAT);
    // The context name is "robotStep" followed by the step start time in TIMESTAMP_FORMAT, which
    // keeps separate robot steps on the same station apart.
    session.engageNoRetry(contextName);
    try
    {
      // The ord is resolved through the proxy session, so this is the remote station's program
      // service, not the local one.
      programService = (BProgramService)BOrd.make("service:program:ProgramService").get(session);
      // Leases the service to depth 1 so its state is loaded before runRobot is called.
      programService.lease(1);
      BRobotResult result = programService.runRobot(robotCode);
      ((BRobotStepDetails)details).setRobotResult(result);
    }
    finally
    {
      // Runs in finally with the same context name, so the session is released even if the lookup
      // or runRobot throws.
      session.disengage(contextName);
    }
  }
  
  protected BProvisioningRobot getRobot(BObject parent)
  {
    // Resolves the stored ord with the given object as base; the cast throws if it points at
    // anything other than a BProvisioningRobot.
    return (BProvisioningRobot)getRobotOrd().get(parent);
  }
  
  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////
  
  public BIcon getIcon()
  {
    return ICON;
  }
  
  public String toString(Context cx)
  {
    return getLexicon().getText("RobotJobStep.display");
  }

  ////////////////////////////////////////////////////////////////
  // BIEncodable
  ////////////////////////////////////////////////////////////////

  public void encode(DataOutput out) 
    throws IOException
  {
    // Only robotOrd is written; no other state of the step is encoded.
    getRobotOrd().encode(out);
  }
  
  public BObject decode(DataInput in)
    throws IOException
  {
    // Decoding builds and returns a new step and leaves this instance unchanged; BOrd.DEFAULT
    // serves only as the decoder.
    BRobotJobStep copy = new BRobotJobStep();
    copy.setRobotOrd((BOrd)BOrd.DEFAULT.decode(in));
    return copy;
  }
  
  public String encodeToString()
    throws IOException
  {
    return getRobotOrd().encodeToString();
  }
  
  public BObject decodeFromString(String s)
    throws IOException
  {
    BRobotJobStep copy = new BRobotJobStep();
    copy.setRobotOrd((BOrd)BOrd.DEFAULT.decodeFromString(s));
    return copy;
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  //region Property "robotOrd"

  /**
   * Slot for the {@code robotOrd} property.
   * @see #getRobotOrd
   * @see #setRobotOrd
   */
  public static final Property robotOrd = newProperty(Flags.READONLY, BOrd.NULL, null);

  //endregion Property "robotOrd"

  //region Type

  public static final Type TYPE = Sys.loadType(BRobotJobStep.class);

  //endregion Type
  
  public BRobotJobStep()
  {
  }
  
  public BRobotJobStep(BProvisioningRobot robot)
  {
    // Stores the robot's ord in its space so getRobot can resolve it later instead of holding the
    // robot object.
    setRobotOrd(robot.getOrdInSpace());
  }

  /**
   * Facets for the timestamp in the session context name: date, time, seconds and milliseconds all
   * shown, in the "YYYYMMDD_HHmmss" pattern.
   */
  public static final BFacets TIMESTAMP_FORMAT = BFacets.make(new String[] { "timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds" },
                                                               new BIDataValue[] { BString.make("YYYYMMDD_HHmmss"), BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE});
  private static final BIcon ICON = BIcon.std("script.png");
}
