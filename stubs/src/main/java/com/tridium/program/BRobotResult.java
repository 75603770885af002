// Stand-in for the Niagara framework's BRobotResult: the outcome of a robot run, success, failure cause and the robot's log.
package com.tridium.program;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRobotResult
  extends BStruct
{
  public static final Property success = newProperty(0, false, null);
  public boolean getSuccess() { return getBoolean(success); }
  void setSuccess(boolean v) { setBoolean(success, v, null); }

  public static final Property failCause = newProperty(0, "", null);
  public String getFailCause() { return getString(failCause); }
  void setFailCause(String v) { setString(failCause, v, null); }

  public static final Property log = newProperty(0, "", null);
  public String getLog() { return getString(log); }
  void setLog(String v) { setString(log, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotResult.class);
}
