// Stand-in for the Niagara framework's BStationStatus: the run state of a station on its host.
package javax.baja.platform;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStationStatus extends BFrozenEnum
{
  public static final int IDLE = 0;
  public static final int STARTING = 1;
  public static final int RUNNING = 2;
  public static final int STOPPING = 3;
  public static final int HALTED = 4;
  public static final int FAILED = 5;
  public static final int UNKNOWN = 6;

  public static final BStationStatus idle = new BStationStatus(IDLE);
  public static final BStationStatus starting = new BStationStatus(STARTING);
  public static final BStationStatus running = new BStationStatus(RUNNING);
  public static final BStationStatus stopping = new BStationStatus(STOPPING);
  public static final BStationStatus halted = new BStationStatus(HALTED);
  public static final BStationStatus failed = new BStationStatus(FAILED);
  public static final BStationStatus unknown = new BStationStatus(UNKNOWN);

  public static final BStationStatus DEFAULT = idle;

  public static BStationStatus make(int ordinal) { return (BStationStatus)idle.getRange().get(ordinal); }
  public static BStationStatus make(String tag) { return (BStationStatus)idle.getRange().get(tag); }

  private BStationStatus(int ordinal) { super(ordinal); }

  public static final Type TYPE = Sys.loadType(BStationStatus.class);
  public Type getType() { return TYPE; }
}
