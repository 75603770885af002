// Stand-in for the Niagara framework's BFoxSession: a fox session to a station, over a BFoxClientConnection; ords resolved
// against it ("station:|slot:/...", "service:...") resolve in that station's component tree.
// Stand-in hooks: registerStation makes an in-process station reachable at "localhost:port".
package com.tridium.fox.sys;

import com.tridium.platform.daemon.DaemonHost;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BHost;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BInteger;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxSession
  extends BFoxProxySession
{
////////////////////////////////////////////////////////////////
// Stand-in hooks
////////////////////////////////////////////////////////////////

  /**
   * Makes the station reachable over fox at hostPort ("localhost:1911"). Credentials null accept any login. With a
   * daemon host, the station answers only while that host is up and runs a station of the same name, and its home
   * folder is that station's folder on the host.
   */
  public static void registerStation(String hostPort, BStation station, BIUserCredentials credentials, DaemonHost host)
  {
    if (host != null) station.setStationHome(host.getStationDir(station.getStationName()));
    BFoxClientConnection.STATIONS.put(hostPort, new BFoxClientConnection.Remote(station, credentials, host));
  }

  /** The daemon host a station was registered with, or null. */
  public static DaemonHost hostOf(BStation station)
  {
    for (BFoxClientConnection.Remote r : BFoxClientConnection.STATIONS.values())
      if (r.station == station) return r.host;
    return null;
  }

////////////////////////////////////////////////////////////////
// Session
////////////////////////////////////////////////////////////////

  public BFoxSession() { this(new BFoxClientConnection()); }

  public BFoxSession(BHost host, int port, boolean useFoxs, BIUserCredentials credentials)
  {
    this(new BFoxClientConnection());
    conn.set(BFoxClientConnection.address, BString.make(host.getHostname()));
    conn.set(BFoxClientConnection.port, BInteger.make(port));
    conn.set(BFoxClientConnection.useFoxs, BBoolean.make(useFoxs));
    if (credentials != null) conn.setCredentials((BIUserCredentials)((BValue)credentials).newCopy());
  }

  BFoxSession(BFoxClientConnection conn) { this.conn = conn; }

  public BFoxClientConnection getConnection() { return conn; }

  @Override
  public void connect() throws Exception
  {
    conn.connect().station.getSpace().setSession(this);
    connected = true;
  }

  @Override
  public boolean isConnected()
  {
    connected = conn.isConnected();
    return connected;
  }

  @Override
  public void engageNoRetry(String interest) throws Exception
  {
    conn.engageNoRetry(new BFoxClientConnection.StringInterest(interest));
    connected = true;
  }

  public boolean isEngaged(String interest) { return conn.isEngaged(new BFoxClientConnection.StringInterest(interest)); }

  @Override
  public void disengage(String interest) { conn.disengage(new BFoxClientConnection.StringInterest(interest)); }

  /** The remote station's root. */
  @Override
  public BStation getStation()
  {
    try { return conn.connect().station; }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new UnresolvedException("fox session " + getAbsoluteOrd() + ": " + e, e); }
  }

  @Override
  public BHost getHost() { return conn.getRemoteHost(); }

  @Override
  public int getPort() { return conn.getPort(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSession.class);

  private final BFoxClientConnection conn;
}
