// Stand-in for the Niagara framework's BPartInstallStatus: what installing a part would do on a host.
package com.tridium.install;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPartInstallStatus
  extends BFrozenEnum
{
  // the framework's order, which the software view and its rows read by ordinal
  public static final int NO_CHANGE = 0;
  public static final int NOT_FOUND = 1;
  public static final int INSTALL = 2;
  public static final int UPGRADE = 3;
  public static final int REINSTALL = 4;
  public static final int DOWNGRADE = 5;
  public static final int UNINSTALL = 6;

  public static final BPartInstallStatus noChange = new BPartInstallStatus(NO_CHANGE);
  public static final BPartInstallStatus notFound = new BPartInstallStatus(NOT_FOUND);
  public static final BPartInstallStatus install = new BPartInstallStatus(INSTALL);
  public static final BPartInstallStatus upgrade = new BPartInstallStatus(UPGRADE);
  public static final BPartInstallStatus reinstall = new BPartInstallStatus(REINSTALL);
  public static final BPartInstallStatus downgrade = new BPartInstallStatus(DOWNGRADE);
  public static final BPartInstallStatus uninstall = new BPartInstallStatus(UNINSTALL);

  public static final BPartInstallStatus DEFAULT = noChange;

  public static BPartInstallStatus make(int ordinal) { return (BPartInstallStatus)noChange.getRange().get(ordinal); }
  public static BPartInstallStatus make(String tag) { return (BPartInstallStatus)noChange.getRange().get(tag); }

  private BPartInstallStatus(int ordinal) { super(ordinal); }

  public static final Type TYPE = Sys.loadType(BPartInstallStatus.class);
  public Type getType() { return TYPE; }
}
