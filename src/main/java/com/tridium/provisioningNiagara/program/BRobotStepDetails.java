package com.tridium.provisioningNiagara.program;

import com.tridium.nd.BNiagaraStation;
import com.tridium.program.BRobotResult;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.naming.BOrd;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Keeps track of the results of running a robot.
 */
public class BRobotStepDetails
  extends BDeviceStepDetails
{
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
  
  /*+ 
     <property name="robotOrd" type="baja:Ord"
               default="BOrd.NULL"
               flags="r" /> 
  +*/

  /*+ 
     <property name="robotResult" type="com.tridium.program.BRobotResult"
               default="new BRobotResult()"
               flags="r" /> 
  +*/
 
  /*+ 
     <property name="robotSource" type="string"
               default=""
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
  
  public BRobotResult getRobotResult()
  {
    // Until the job step stores the run's result, this holds a default, empty result.
    return (BRobotResult)get(robotResult);
  }
  
  public void setRobotResult(BRobotResult v)
  {
    set(robotResult, v, null);
  }
  
  public String getRobotSource()
  {
    return getString(robotSource);
  }

  public void setRobotSource(String v)
  {
    setString(robotSource, v, null);
  }
  
  // BComponent
  public Type getType() { return TYPE; }
  
  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////
  
  public BRobotStepDetails()
  {
  }
  
  /**
   * Created from the job step's makeDetails, once per station, before the robot runs.
   */
  public BRobotStepDetails(BNiagaraStation station, BRobotJobStep jobStep)
  {
    super(station, jobStep);
    // The ord is copied so the report can identify the robot without going back to the job step.
    setRobotOrd(jobStep.getRobotOrd());
    // cache the source for displaying in report
    setRobotSource(jobStep.getRobot(station).getSource());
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

  //region Property "robotResult"

  /**
   * Slot for the {@code robotResult} property.
   * @see #getRobotResult
   * @see #setRobotResult
   */
  public static final Property robotResult = newProperty(Flags.READONLY, new BRobotResult(), null);

  //endregion Property "robotResult"

  //region Property "robotSource"

  /**
   * Slot for the {@code robotSource} property.
   * @see #getRobotSource
   * @see #setRobotSource
   */
  public static final Property robotSource = newProperty(Flags.READONLY, "", null);

  //endregion Property "robotSource"

  //region Type

  public static final Type TYPE = Sys.loadType(BRobotStepDetails.class);

  //endregion Type
  
}
