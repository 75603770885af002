// Stand-in for the Niagara framework's BSystemPlatformService: a station's view of the platform it runs on (host id, baja home).
package com.tridium.platform;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSystemPlatformService extends BAbstractService
{
  /** Host id of the platform; empty = this VM's. A station built for a stand-in host sets its host's id. */
  public static final Property hostId = newProperty(1, "", null);
  public String getHostId() { return getString(hostId); }
  public void setHostId(String v) { setString(hostId, v, null); }

  /** Niagara home of the platform; empty = this VM's. A station built for a stand-in host sets its host's home. */
  public static final Property bajaHome = newProperty(1, "", null);
  public String getBajaHome() { return getString(bajaHome); }
  public void setBajaHome(String v) { setString(bajaHome, v, null); }

  public void serviceStarted() throws Exception
  {
    if (getHostId().isEmpty()) setHostId(Sys.getHostId());
    if (getBajaHome().isEmpty()) setBajaHome(Sys.getBajaHome().getAbsolutePath());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);
}
