// Stand-in for the Niagara framework's DaemonMessage: a request to a platform daemon; the stand-in daemon runs it on the host folder and answers XML.
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.DaemonHost;

public abstract class DaemonMessage
{
  /** Carries out the request on the host; the answer is "<ok/>" or "<error .../>" (or a richer XML document). */
  public abstract String process(DaemonHost host) throws Exception;

  protected static String ok() { return "<ok/>"; }

  protected static String error(String msg)
  {
    return "<error msg=\"" + msg.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>";
  }
}
