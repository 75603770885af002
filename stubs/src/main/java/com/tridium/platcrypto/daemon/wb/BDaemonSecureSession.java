// Stand-in for the Niagara framework's BDaemonSecureSession: the TLS daemon session; the stand-in daemon also accepts it on hosts that require SSL.
package com.tridium.platcrypto.daemon.wb;

import javax.baja.naming.BHost;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.SSLSocketFactory;

import com.tridium.platform.daemon.BDaemonSession;

public class BDaemonSecureSession extends BDaemonSession
{
  /** The cached secure session to host:port. */
  public static BDaemonSession make(BHost host, int port) { return cached(host, port, true); }

  public static BDaemonSession makeIgnoringCache(BHost host, int port, String[] options) { return new BDaemonSecureSession(host, port); }

  public BDaemonSecureSession() { this(new BHost("localhost"), 5011); }

  public BDaemonSecureSession(BHost host, int port) { super(host, port); }

  protected boolean isSecure() { return true; }

  /** The socket factory for the TLS connection (null = the default); the in-process daemon opens no socket. */
  public void setSSLSocketFactory(SSLSocketFactory factory) { this.factory = factory; }

  public String toString() { return "platformssl:" + getHost().getHostname() + ":" + getPort(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureSession.class);

  private SSLSocketFactory factory;
}
