// Stand-in for the Niagara framework's BIPlatformConnection: something that holds a platform-daemon session to a station's host.
package com.tridium.platform;

import com.tridium.platform.daemon.BDaemonSession;

public interface BIPlatformConnection
{
  /** The connected daemon session, or null when none can be had. */
  BDaemonSession getDaemonSession() throws Exception;
}
