/*
 * Device job list view for a station proxy. It reuses the inherited job list and supplies as its
 * device the one returned by the proxy's getDevice, so the current value must be a BStationProxy
 * or the cast fails.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.batchJob.ui.driver.BDeviceJobList;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.driver.BDevice;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationJobList      
  extends BDeviceJobList      
{    
////////////////////////////////////////////////////////////////      
// TYPE      
////////////////////////////////////////////////////////////////     

  public static final Type TYPE = Sys.loadType(BStationJobList.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////      
// Override     
////////////////////////////////////////////////////////////////      
  
  protected BDevice getDevice() { return ((BStationProxy)getCurrentValue()).getDevice(); }

  
}
