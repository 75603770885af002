// Stand-in for the Niagara framework's BFoxClientConnection: the client end of a fox connection to a station at
// address:port. It connects to the in-process station registered for that address (see BFoxSession.registerStation),
// authenticates with its credentials, keeps the interests that hold it engaged and carries its channels.
package com.tridium.fox.sys;

import com.tridium.platform.daemon.DaemonHost;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BLocalHost;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;

public class BFoxClientConnection
  extends BComponent
{
  public static final Property address = newProperty(0, "localhost", null);
  public static final Property port = newProperty(0, 1911, null);
  public static final Property useFoxs = newProperty(0, false, null);
  public static final Property credentials = newProperty(0, new BUsernameAndPassword(), null);

  public BHost getRemoteHost()
  {
    String host = getString(address);
    return isLocal(host) ? BLocalHost.INSTANCE : new BIpHost(host);
  }

  public int getPort() { return getInt(port); }
  public boolean getUseFoxs() { return getBoolean(useFoxs); }

  public BIUserCredentials getCredentials() { return (BIUserCredentials)get(credentials); }
  public void setCredentials(BIUserCredentials v) { set(credentials, (BValue)v, null); }

  public String getUsername()
  {
    BIUserCredentials c = getCredentials();
    return c instanceof BUsernameAndPassword ? ((BUsernameAndPassword)c).getUsername() : "";
  }

  public BPassword getPassword()
  {
    BIUserCredentials c = getCredentials();
    return c instanceof BUsernameAndPassword ? ((BUsernameAndPassword)c).getPassword() : BPassword.make("");
  }

  /** The connection whose credentials answer the station's login (by default this one). */
  public void setAuthenticationClient(BFoxClientConnection client) { authClient = client; }

////////////////////////////////////////////////////////////////
// Interests
////////////////////////////////////////////////////////////////

  /** Something that keeps a connection engaged. */
  public interface Interest {}

  public static class StringInterest implements Interest
  {
    public StringInterest(String name) { this.name = name; }
    public boolean equals(Object o) { return o instanceof StringInterest && ((StringInterest)o).name.equals(name); }
    public int hashCode() { return name.hashCode(); }
    public String toString() { return name; }
    private final String name;
  }

  /** True when the station at address:port is up and accepts these credentials. */
  public boolean isConnected()
  {
    try { connect(); return true; }
    catch (Exception e) { return false; }
  }

  /** Connects (one attempt, failures thrown) and holds the connection for the interest. */
  public void engageNoRetry(Interest interest) throws Exception
  {
    connect();
    synchronized (this) { interests.add(interest); }
  }

  public synchronized boolean isEngaged(Interest interest) { return interests.contains(interest); }

  /** Releases the interest; the last one out closes the connection and its server side. */
  public synchronized void disengage(Interest interest)
  {
    if (interests.remove(interest) && interests.isEmpty())
    {
      remote = null;
      serverChannels = null;
    }
  }

  public synchronized BFoxSession getFoxSession()
  {
    if (session == null) session = new BFoxSession(this);
    return session;
  }

  /** The client sides of this connection's channels. */
  public synchronized BFoxChannelRegistry getChannels()
  {
    if (channels == null) channels = new BFoxChannelRegistry(this, null);
    return channels;
  }

////////////////////////////////////////////////////////////////
// Connect
////////////////////////////////////////////////////////////////

  /** Finds the station registered at address:port, checks it is up, and logs in. */
  synchronized Remote connect() throws Exception
  {
    String host = getString(address);
    String key = (isLocal(host) ? "localhost" : host) + ":" + getPort();
    Remote r = isLocal(host) ? STATIONS.get(key) : null;
    if (r == null) throw new ConnectException("Connection refused: no station at " + key);
    r.checkUp(key);
    BIUserCredentials given = (authClient == null ? this : authClient).getCredentials();
    if (r.credentials != null && !sameLogin(r.credentials, given))
      throw new AuthenticationException("Invalid username or password for " + key);
    if (remote != r)
    {
      remote = r;
      serverChannels = null;
    }
    return r;
  }

  /** The server sides of this connection's channels, on the remote station. */
  synchronized BFoxChannelRegistry serverChannels() throws Exception
  {
    Remote r = connect();
    if (serverChannels == null) serverChannels = new BFoxChannelRegistry(null, r);
    return serverChannels;
  }

  private static boolean sameLogin(BIUserCredentials a, BIUserCredentials b)
  {
    if (!(a instanceof BUsernameAndPassword) || !(b instanceof BUsernameAndPassword)) return false;
    BUsernameAndPassword x = (BUsernameAndPassword)a, y = (BUsernameAndPassword)b;
    return x.getUsername().equals(y.getUsername()) && x.getPassword().getValue().equals(y.getPassword().getValue());
  }

  private static boolean isLocal(String host)
  {
    return host.equals("localhost") || host.equals("127.0.0.1");
  }

////////////////////////////////////////////////////////////////
// Stations reachable over fox
////////////////////////////////////////////////////////////////

  /** A station reachable over fox: its component tree, its login (null = any) and its host folder (may be null). */
  static final class Remote
  {
    Remote(BStation station, BIUserCredentials credentials, DaemonHost host)
    {
      this.station = station;
      this.credentials = credentials;
      this.host = host;
    }

    /**
     * With a host folder, the station answers only while the host is up and its daemon has it running. Settings the
     * daemon wrote while the station was stopped (tlsVersion, certAlias) are taken into its fox and web services, as a
     * station does when it loads its edited database.
     */
    void checkUp(String key) throws ConnectException
    {
      if (host == null) return;
      host.checkUp();
      String name = station.getStationName();
      if (!host.isRunning(name))
        throw new ConnectException("Connection refused: station " + name + " at " + key + " is not running");
      String tls = host.getStationValue(name, "tlsVersion", null);
      String alias = host.getStationValue(name, "certAlias", null);
      for (BComponent c : station.getServices(BFoxService.TYPE))
      {
        if (tls != null) ((BFoxService)c).setFoxsMinProtocol(BSslTlsEnum.make(tls));
        if (alias != null) ((BFoxService)c).setFoxsCert(alias);
      }
      for (BComponent c : station.getServices(BWebService.TYPE))
      {
        if (tls != null) ((BWebService)c).setHttpsMinProtocol(BSslTlsEnum.make(tls));
        if (alias != null) ((BWebService)c).setHttpsCert(alias);
      }
      if (tls != null) host.setStationValue(name, "tlsVersion", null);
      if (alias != null) host.setStationValue(name, "certAlias", null);
    }

    /** Runs server-side work as this station. */
    <T> T serve(Callable<T> work) throws Exception
    {
      return Sys.withStation(station, work);
    }

    final BStation station;
    final BIUserCredentials credentials;
    final DaemonHost host;
  }

  static final Map<String, Remote> STATIONS = new ConcurrentHashMap<>();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxClientConnection.class);

  private final Set<Interest> interests = new HashSet<>();
  private BFoxClientConnection authClient;
  private Remote remote;
  private BFoxChannelRegistry channels;
  private BFoxChannelRegistry serverChannels;
  private BFoxSession session;
}
