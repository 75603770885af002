// Stand-in for the Niagara framework's BPingHealth: the outcome of the last pings (down, times, cause, alarm).
package javax.baja.driver.ping;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPingHealth
  extends BStruct
{
  public static final Property down = newProperty(Flags.READONLY, false, null);
  public boolean getDown() { return getBoolean(down); }
  public void setDown(boolean v) { setBoolean(down, v, null); }

  public static final Property alarm = newProperty(Flags.READONLY, false, null);
  public boolean getAlarm() { return getBoolean(alarm); }

  public static final Property lastOkTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastOkTime() { return (BAbsTime)get(lastOkTime); }

  public static final Property lastFailTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastFailTime() { return (BAbsTime)get(lastFailTime); }

  public static final Property lastFailCause = newProperty(Flags.READONLY, "", null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPingHealth.class);

  public boolean inFailure() { return getDown(); }

  public void pingOk()
  {
    set(lastOkTime, BAbsTime.now(), null);
    setDown(false);
    updateOwner();
  }

  public void pingFail(String cause)
  {
    setString(lastFailCause, cause == null ? "" : cause, null);
    set(lastFailTime, BAbsTime.now(), null);
    setBoolean(alarm, true, null);
    setDown(true);
    updateOwner();
  }

  /** A device extension's status follows its health. */
  private void updateOwner()
  {
    if (getParent() instanceof javax.baja.driver.BDeviceExt) ((javax.baja.driver.BDeviceExt)getParent()).updateStatus();
  }

  /** Acknowledge the ping-fail alarm: true when there was one to acknowledge. */
  public BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    boolean had = getAlarm();
    setBoolean(alarm, false, null);
    return BBoolean.make(had);
  }
}
