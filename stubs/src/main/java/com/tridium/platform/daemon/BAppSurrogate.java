// Stand-in for the Niagara framework's BAppSurrogate: an application the platform daemon runs on its host (here: the host's stations).
package com.tridium.platform.daemon;

import java.util.ArrayList;
import java.util.List;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public abstract class BAppSurrogate extends BObject
{
  /** The host's apps of the given type (null = all). */
  public static BAppSurrogate[] makeAll(Type type, BDaemonSession session) throws Exception
  {
    if (type != null && !BStationSurrogate.TYPE.is(type)) return new BAppSurrogate[0];
    return BStationSurrogate.makeAll(session);
  }

  /** Stops every running app of the type (null = all) and returns those it stopped. */
  public static BAppSurrogate[] stopAllApps(BDaemonSession session, Type type, ICancelHint hint, DaemonSessionTaskListener listener)
    throws Exception
  {
    List<BAppSurrogate> stopped = new ArrayList<>();
    for (BAppSurrogate app : makeAll(type, session))
    {
      if (app.getAppStatus() != BStationStatus.running) continue;
      app.stopApp(hint, listener);
      stopped.add(app);
    }
    return stopped.toArray(new BAppSurrogate[0]);
  }

  protected BAppSurrogate(BDaemonSession session, String name)
  {
    this.session = session;
    this.name = name;
  }

  public abstract BStationStatus getAppStatus() throws Exception;

  public abstract void startAppAsync() throws Exception;

  protected abstract void stopApp(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception;

  /** The host, checked reachable. */
  DaemonHost host() throws Exception { return session.host(); }

  public String toString(Context cx) { return name; }
  public String toString() { return name; }

  public static final Type TYPE = Sys.loadType(BAppSurrogate.class);

  protected final BDaemonSession session;
  protected final String name;
}
