// Stand-in for the Niagara framework's Nre: the runtime's facts about this host.
package com.tridium.sys;

public final class Nre
{
  private Nre() {}

  /** This host's id: "Win-" or "Qnx-" style prefix and a digest of the host name and user home. */
  public static String getHostId()
  {
    String seed = System.getProperty("niagara.hostId");
    if (seed != null) return seed;
    String basis = System.getProperty("user.name") + "@" + System.getProperty("user.home");
    return "Linux-" + String.format("%08X", basis.hashCode()).substring(0, 8);
  }
}
