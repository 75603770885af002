/*
 * Frozen enum giving the license-management state of a remote station: unknown (0), upToDate (1)
 * or outOfDate (2).
 */
package com.tridium.provisioningNiagara.license;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLicenseStatus indicates the status of license management on a remote station.
 *
 */
public final class BLicenseStatus extends BFrozenEnum
{
  public Type getType() { return TYPE; }

  private BLicenseStatus(int ordinal) { super(ordinal); }

  public static final int UNKNOWN    = 0x0;
  public static final int UP_TO_DATE = 0x1;
  public static final int OUT_OF_DATE   = 0x2;

  public static BLicenseStatus make(int ordinal)
  {
    // Both factories resolve through the range of an existing constant, so they return the shared
    // constant instances rather than new objects.
    return (BLicenseStatus)BLicenseStatus.unknown.getRange().get(ordinal, false);
  }

  public static BLicenseStatus make(String tag)
  {
    return (BLicenseStatus)BLicenseStatus.unknown.getRange().get(tag);
  }

  public static final BLicenseStatus unknown    = new BLicenseStatus(UNKNOWN);
  public static final BLicenseStatus upToDate   = new BLicenseStatus(UP_TO_DATE);
  public static final BLicenseStatus outOfDate  = new BLicenseStatus(OUT_OF_DATE);
  public static final Type TYPE = Sys.loadType(BLicenseStatus.class);
  /**
   * DEFAULT is the same instance as unknown, matching the initial value of the licenseStatus
   * property.
   */
  public static final BLicenseStatus DEFAULT = unknown;
}
