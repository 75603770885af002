// Stand-in for the Niagara framework's OSUpdateMessage: tells the daemon to apply the OS image staged on the host (host property osPendingVersion).
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.DaemonHost;

public final class OSUpdateMessage extends DaemonMessage
{
  public static OSUpdateMessage getInstance() { return INSTANCE; }

  public String process(DaemonHost host)
  {
    String pending = host.get("osPendingVersion", null);
    if (pending == null) return error("no OS update staged");
    host.set("osVersion", pending);
    host.set("osPendingVersion", null);
    return ok();
  }

  private OSUpdateMessage() {}
  private static final OSUpdateMessage INSTANCE = new OSUpdateMessage();
}
