/*
 * Frozen enum of three choices for naming a station's signed certificate file: by station name,
 * host name or host address. Each constant is built once at class load and found again by ordinal
 * or tag through the range that all three share.
 */
package com.tridium.provisioningNiagara.ui.certificate;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileNameFormat names the CA-signed certificate file of a station:
 * after the station's name, its host's name or its host's address.
 */
public final class BFileNameFormat extends BFrozenEnum
{
  public Type getType() { return TYPE; }

  private BFileNameFormat(int ordinal) { super(ordinal); }

  public static final int STATION_NAME = 0;
  public static final int HOST_NAME    = 1;
  public static final int HOST_ADDRESS = 2;

  /**
   * Both lookups go through stationName's range, which holds all three constants; for example,
   * make(1) returns hostName.
   */
  public static BFileNameFormat make(int ordinal)
  {
    return (BFileNameFormat)stationName.getRange().get(ordinal, false);
  }

  public static BFileNameFormat make(String tag)
  {
    return (BFileNameFormat)stationName.getRange().get(tag);
  }

  public static final BFileNameFormat stationName = new BFileNameFormat(STATION_NAME);
  public static final BFileNameFormat hostName    = new BFileNameFormat(HOST_NAME);
  public static final BFileNameFormat hostAddress = new BFileNameFormat(HOST_ADDRESS);
  public static final Type TYPE = Sys.loadType(BFileNameFormat.class);
  public static final BFileNameFormat DEFAULT = stationName;
}
