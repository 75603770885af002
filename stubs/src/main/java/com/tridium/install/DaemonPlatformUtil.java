// Stand-in for the Niagara framework's DaemonPlatformUtil: host tasks around an install; before the Niagara runtime is
// replaced, every station of the host that is not idle is stopped (killed if it does not stop).
package com.tridium.install;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;

public final class DaemonPlatformUtil
{
  private DaemonPlatformUtil()
  {
  }

  public static void doExtraStationShutdownTasks(BDaemonPlatform platform, DaemonSessionTaskListener listener, ICancelHint hint)
    throws Exception
  {
    BDaemonSession session = platform.getDaemonSession();
    for (BStationSurrogate station : BStationSurrogate.makeAll(session))
    {
      if (hint != null && hint.isCanceled()) throw new ICancelHint.CanceledException();
      if (station.getStationStatus() == BStationStatus.idle) continue;
      station.stopStation(hint, listener);
      if (station.getStationStatus() != BStationStatus.idle) station.killStation(hint, listener);
    }
    session.reloadHostProperties();
  }
}
