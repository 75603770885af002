/*
 * Defines a frozen enum with three fixed values, each built from one of the int ordinals below.
 * Both make methods look values up in the range reached through installUnique, which is shared by
 * all three, and DEFAULT points at installUnique.
 */
package com.tridium.provisioningNiagara.program;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInstallCertificatePolicyEnum says what BInstallCertificateJobStep does when the
 * remote station already holds a certificate under the alias.
 */
public final class BInstallCertificatePolicyEnum extends BFrozenEnum
{
  public Type getType() { return TYPE; }

  private BInstallCertificatePolicyEnum(int ordinal) { super(ordinal); }

  /**
   * Each int gives one value's ordinal and the instances below are built from these, so the three
   * numbers must stay distinct.
   */
  public static final int INSTALL_UNIQUE = 0;
  public static final int REPLACE        = 1;
  public static final int DONT_INSTALL   = 2;

  public static BInstallCertificatePolicyEnum make(int ordinal)
  {
    // Looks the ordinal up in the shared range, so make(1) returns replace.
    return (BInstallCertificatePolicyEnum)installUnique.getRange().get(ordinal, false);
  }

  public static BInstallCertificatePolicyEnum make(String tag)
  {
    // Same lookup as the ordinal version, but by the value's tag.
    return (BInstallCertificatePolicyEnum)installUnique.getRange().get(tag);
  }

  public static final BInstallCertificatePolicyEnum installUnique = new BInstallCertificatePolicyEnum(INSTALL_UNIQUE);
  public static final BInstallCertificatePolicyEnum replace       = new BInstallCertificatePolicyEnum(REPLACE);
  public static final BInstallCertificatePolicyEnum dontInstall   = new BInstallCertificatePolicyEnum(DONT_INSTALL);
  public static final Type TYPE = Sys.loadType(BInstallCertificatePolicyEnum.class);
  /**
   * The default is installUnique, ordinal 0.
   */
  public static final BInstallCertificatePolicyEnum DEFAULT = installUnique;
}
