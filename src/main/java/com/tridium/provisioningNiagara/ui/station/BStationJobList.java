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

  static Class typeClass;
  public static final Type TYPE = Sys.loadType(typeClass==null?(typeClass=classForName("com.tridium.provisioningNiagara.ui.station.BStationJobList")):typeClass);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////      
// Override     
////////////////////////////////////////////////////////////////      
  
  protected BDevice getDevice() { return ((BStationProxy)getCurrentValue()).getDevice(); }

  static Class classForName(String typeName)
   { 
    try { return Class.forName(typeName); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }  

  
}
