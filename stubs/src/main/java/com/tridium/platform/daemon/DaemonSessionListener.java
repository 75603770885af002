// Stand-in for the Niagara framework's DaemonSessionListener: hears a daemon session connect, drop, or fail to connect.
package com.tridium.platform.daemon;

public interface DaemonSessionListener
{
  void sessionConnected(BDaemonSession session);
  void sessionDisconnected(BDaemonSession session);
  void sessionConnectionError(BDaemonSession session, Throwable cause);
}
