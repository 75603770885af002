// Stand-in for the Niagara framework's BDaemonSession: a session to a host's platform daemon, here an in-process talk to the host's folder (DaemonHost).
package com.tridium.platform.daemon;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.naming.BHost;
import javax.baja.naming.BSession;
import javax.baja.nre.security.SharedSecretKey;
import javax.baja.platform.ICancelHint;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BStation;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.authn.SimpleAuthenticationClient;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.message.XmlResponseMessage;

public class BDaemonSession extends BSession
{
  public static final int DEFAULT_TIMEOUT = 60000;

  /** The cached session to host:port. */
  public static BDaemonSession make(BHost host, int port) { return cached(host, port, false); }

  /** A new session to host:port, not shared with other callers. */
  public static BDaemonSession makeIgnoringCache(BHost host, int port, String[] options) { return new BDaemonSession(host, port); }

  protected static BDaemonSession cached(BHost host, int port, boolean secure)
  {
    synchronized (CACHE)
    {
      String key = host.getHostname() + ":" + port + (secure ? ":s" : "");
      BDaemonSession s = CACHE.get(key);
      if (s == null) CACHE.put(key, s = secure ? new com.tridium.platcrypto.daemon.wb.BDaemonSecureSession(host, port) : new BDaemonSession(host, port));
      return s;
    }
  }

  public BDaemonSession() { this(new BHost("localhost"), 3011); }

  protected BDaemonSession(BHost host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public BHost getHost() { return host; }
  public int getPort() { return port; }
  public BStation getStation() { return null; }
  protected boolean isSecure() { return false; }

////////////////////////////////////////////////////////////////
// Connection
////////////////////////////////////////////////////////////////

  public void setCredentials(BUsernameAndPassword credentials, boolean remember)
  {
    user = credentials.getUsername();
    password = credentials.getPassword().getValue();
  }

  /** The client answers the daemon's login with its credentials. */
  public void setAuthenticationClient(SimpleAuthenticationClient client) { setCredentials(client.getCredentials(), false); }

  public void addListener(DaemonSessionListener l) { if (!listeners.contains(l)) listeners.add(l); }
  public void removeListener(DaemonSessionListener l) { listeners.remove(l); }

  public void connect() throws Exception { connect(DEFAULT_TIMEOUT); }

  /** Opens the session: the host must exist and be up, and the platform user and password must match its own. */
  public synchronized void connect(int timeout) throws Exception
  {
    if (isConnected()) return;
    try
    {
      DaemonHost h = DaemonHost.of(this);
      if (h.get("user", null) == null) throw new DaemonConnectException("daemon at " + this + " has no platform user", true);
      if (!isSecure() && "true".equals(h.get("sslRequired", "false")))
        throw new DaemonSSLRequiredException("https://" + host.getHostname() + ":" + h.get("httpsPort", Integer.toString(port)) + "/");
      if (user == null || !user.equals(h.get("user", null)) || !h.get("password", "").equals(password))
        throw new AuthenticationException("Invalid platform credentials for " + this);
      timestamp = h.get("sessionTimestamp", "");
      secret = new byte[32];
      new SecureRandom().nextBytes(secret);
      hostProperties = null;
      connected = true;
    }
    catch (DaemonSSLRequiredException e) { throw e; }
    catch (Exception e)
    {
      for (DaemonSessionListener l : listeners) l.sessionConnectionError(this, e);
      throw e;
    }
    for (DaemonSessionListener l : listeners) l.sessionConnected(this);
  }

  /** Connected while the host is up and has not rebooted since the connect. */
  public boolean isConnected()
  {
    if (!connected) return false;
    DaemonHost h = DaemonHost.find(host.getHostname(), port);
    try
    {
      if (h != null) h.checkUp();
      if (h != null && h.get("sessionTimestamp", "").equals(timestamp)) return true;
    }
    catch (ConnectException ignore) {}
    close();
    return false;
  }

  public void disconnect() { close(); }

  public void close()
  {
    boolean was = connected;
    connected = false;
    if (was) for (DaemonSessionListener l : listeners) l.sessionDisconnected(this);
  }

  /** Waits until the host answers with a session timestamp other than oldTimestamp; false when the hint cancels first. */
  public boolean reconnect(String oldTimestamp, ICancelHint hint) throws Exception
  {
    while (hint == null || !hint.isCanceled())
    {
      try
      {
        close();
        connect();
        if (!getHostProperties().getSessionTimestamp().equals(oldTimestamp)) return true;
      }
      catch (ConnectException e) { /* host still down */ }
      Thread.sleep(200);
    }
    return false;
  }

  /** The host, connecting first when needed. */
  DaemonHost host() throws Exception
  {
    if (!isConnected()) connect();
    return DaemonHost.of(this);
  }

////////////////////////////////////////////////////////////////
// Host properties
////////////////////////////////////////////////////////////////

  public BHostProperties getHostProperties() throws Exception
  {
    if (hostProperties == null || !isConnected()) reloadHostProperties();
    return hostProperties;
  }

  public BHostProperties getHostProperties(int timeout) throws Exception { return getHostProperties(); }

  public void reloadHostProperties() throws Exception { hostProperties = new BHostProperties(host()); }
  public void reloadHostProperties(int timeout) throws Exception { reloadHostProperties(); }

  public BHostProperties updateHostProperties(int timeout) throws Exception
  {
    reloadHostProperties();
    return hostProperties;
  }

////////////////////////////////////////////////////////////////
// Requests
////////////////////////////////////////////////////////////////

  /** Reboots the host (its stations stop, it is unreachable for a while); false when the daemon cannot be reached. */
  public boolean sendRebootRequest()
  {
    try { host().reboot(); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { return false; }
    close();
    return true;
  }

  public boolean sendRebootRequest(boolean wait) { return sendRebootRequest(); }

  /** Runs the message on the host; true when the daemon answered ok. SocketException when it cannot be reached. */
  public boolean sendMessage(DaemonMessage message) throws SocketException
  {
    try { return new String(respond(message), StandardCharsets.UTF_8).startsWith("<ok"); }
    catch (SocketException | RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  public boolean sendMessage(DaemonMessage message, int timeout) throws Exception { return sendMessage(message); }

  public void sendMessages(XmlResponseMessage[] messages, int timeout) throws Exception
  {
    host();
    for (XmlResponseMessage m : messages) respond(m);
  }

  /** The daemon's XML answer to the message. */
  public InputStream getInputStream(DaemonMessage message) throws Exception { return new ByteArrayInputStream(respond(message)); }

  private byte[] respond(DaemonMessage message) throws Exception
  {
    return message.process(host()).getBytes(StandardCharsets.UTF_8);
  }

  public SharedSecretKey generateSharedSecretKey(String name) throws Exception
  {
    host();
    return SharedSecretKey.derive(secret, name);
  }

  /** True when the host's system passphrase is the one the encoding was made with. */
  public boolean validateSystemPassPhrase(PBEEncodingInfo info) throws Exception
  {
    return info.matches(host().get("systemPassPhrase", ""));
  }

  /** The host's files ("!" = its niagara home). */
  public BDaemonFileSpace getFileSpace() { return new BDaemonFileSpace(this); }

  public String toString() { return "platform:" + host.getHostname() + ":" + port; }

////////////////////////////////////////////////////////////////
// DaemonConnectException
////////////////////////////////////////////////////////////////

  /** The daemon could not be reached; fatal when retrying cannot help. */
  public static class DaemonConnectException extends ConnectException
  {
    public DaemonConnectException(String msg, boolean fatal)
    {
      super(msg);
      this.fatal = fatal;
    }

    public boolean isFatal() { return fatal; }

    private final boolean fatal;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSession.class);

  private static final Map<String, BDaemonSession> CACHE = new HashMap<>();

  private final BHost host;
  private final int port;
  private final List<DaemonSessionListener> listeners = new CopyOnWriteArrayList<>();
  private String user;
  private String password;
  private String timestamp;
  private byte[] secret;
  private BHostProperties hostProperties;
}
