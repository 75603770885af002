// Stand-in for the Niagara framework's RemotePlatformStation: a RemoteStation reached through a daemon session's station surrogate.
package com.tridium.platform.daemon;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.RemoteStation;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public class RemotePlatformStation implements RemoteStation
{
  /** Every station installed on the session's host. */
  public static RemoteStation[] getAllStations(BDaemonSession session) throws Exception
  {
    BStationSurrogate[] all = BStationSurrogate.makeAll(session);
    RemoteStation[] r = new RemoteStation[all.length];
    for (int i = 0; i < all.length; i++) r[i] = new RemotePlatformStation(all[i], null);
    return r;
  }

  RemotePlatformStation(BStationSurrogate surrogate, DaemonSessionTaskListener listener)
  {
    this.surrogate = surrogate;
    this.listener = listener;
  }

  public String getName() { return surrogate.getStationName(); }

  public BStationStatus getStatus() throws Exception { return surrogate.getStationStatus(); }

  public void updateStationTlsVersion(String tlsTag) throws Exception { update("tlsVersion", tlsTag); }

  public void updateStationCertAlias(String alias) throws Exception { update("certAlias", alias); }

  private void update(String key, String value) throws Exception
  {
    surrogate.host().setStationValue(getName(), key, value);
    DaemonSessionTaskListener.report(listener, getName() + "." + key, "Station " + getName() + ": " + key + " set to " + value);
  }

  public String toString() { return getName(); }

  private final BStationSurrogate surrogate;
  private final DaemonSessionTaskListener listener;
}
