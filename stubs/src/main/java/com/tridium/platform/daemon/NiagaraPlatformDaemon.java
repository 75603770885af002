// Stand-in for the Niagara framework's NiagaraPlatformDaemon: the PlatformDaemon of a daemon session; its station manager lists the host's stations.
package com.tridium.platform.daemon;

import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.platform.StationManager;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public class NiagaraPlatformDaemon implements PlatformDaemon, StationManager
{
  public static NiagaraPlatformDaemon make(BDaemonSession session, DaemonSessionTaskListener listener)
  {
    if (session == null) throw new IllegalStateException("no platform daemon session");
    return new NiagaraPlatformDaemon(session, listener);
  }

  private NiagaraPlatformDaemon(BDaemonSession session, DaemonSessionTaskListener listener)
  {
    this.session = session;
    this.listener = listener;
  }

  public BDaemonSession getDaemonSession() { return session; }

  public StationManager getStationManager() { return this; }

  public RemoteStation getStation(String name) throws Exception
  {
    BStationSurrogate s = BStationSurrogate.make(session, name);
    return s.isInstalled() ? new RemotePlatformStation(s, listener) : null;
  }

  private final BDaemonSession session;
  private final DaemonSessionTaskListener listener;
}
