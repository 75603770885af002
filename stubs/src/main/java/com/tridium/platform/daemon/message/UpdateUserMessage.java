// Stand-in for the Niagara framework's platform user update message: replaces the host's platform user and password (in FIPS mode the daemon takes passwords of 14 characters or more only).
package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.DaemonHost;

public class UpdateUserMessage extends DaemonMessage
{
  public UpdateUserMessage(String user, String password, boolean fipsMode)
  {
    this.user = user;
    this.password = password;
    this.fipsMode = fipsMode;
  }

  public String process(DaemonHost host) throws Exception
  {
    if (user == null || user.trim().isEmpty() || password == null || password.isEmpty())
      return error("user name and password are required");
    if (fipsMode && password.length() < FIPS_MIN_LENGTH)
      return error("FIPS mode requires a password of at least " + FIPS_MIN_LENGTH + " characters");
    host.set("user", user);
    host.set("password", password);
    host.set("fipsMode", Boolean.toString(fipsMode));
    return ok();
  }

  private static final int FIPS_MIN_LENGTH = 14;

  private final String user;
  private final String password;
  private final boolean fipsMode;
}
