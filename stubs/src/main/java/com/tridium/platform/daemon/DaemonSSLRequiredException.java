// Stand-in for the Niagara framework's DaemonSSLRequiredException: the daemon refuses a plain session and names its https location.
package com.tridium.platform.daemon;

import java.io.IOException;

public class DaemonSSLRequiredException extends IOException
{
  public DaemonSSLRequiredException(String newLocation)
  {
    super("platform daemon requires SSL: " + newLocation);
    this.newLocation = newLocation;
  }

  public String getNewLocation() { return newLocation; }

  private final String newLocation;
}
