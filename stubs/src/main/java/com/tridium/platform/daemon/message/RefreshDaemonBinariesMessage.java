// Stand-in for the Niagara framework's RefreshDaemonBinariesMessage: the daemon restarts on its new binaries (new session timestamp; stations keep running).
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.DaemonHost;

public final class RefreshDaemonBinariesMessage extends DaemonMessage
{
  public static RefreshDaemonBinariesMessage getInstance() { return INSTANCE; }

  public String process(DaemonHost host)
  {
    host.set("sessionTimestamp", Long.toString(System.currentTimeMillis()));
    return ok();
  }

  private RefreshDaemonBinariesMessage() {}
  private static final RefreshDaemonBinariesMessage INSTANCE = new RefreshDaemonBinariesMessage();
}
