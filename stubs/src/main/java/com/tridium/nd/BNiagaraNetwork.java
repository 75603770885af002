// Stand-in for the Niagara framework's BNiagaraNetwork: the station's network of remote Niagara stations, found as
// the service niagaraDriver:NiagaraNetwork.
package com.tridium.nd;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraNetwork
  extends BDeviceNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetwork.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** The station with the given station name, or null. */
  public BNiagaraStation getStation(String stationName)
  {
    for (BDevice d : getDevices())
      if (d instanceof BNiagaraStation && ((BNiagaraStation)d).getStationName().equals(stationName))
        return (BNiagaraStation)d;
    return null;
  }
}
