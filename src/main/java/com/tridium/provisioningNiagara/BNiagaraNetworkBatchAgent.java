package com.tridium.provisioningNiagara;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;

import java.util.HashSet;

import javax.baja.batchJob.driver.BNetworkBatchAgent;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BSpace;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;

/**
 * BNiagaraNetworkBatchAgent specializes on a NiagaraNetwork's stations.
 * Only stations with at least one enabled BProvisioningStationExt
 * are treated as batch devices.
 **/
public class BNiagaraNetworkBatchAgent
  extends BNetworkBatchAgent
{

  public static final BNiagaraNetworkBatchAgent INSTANCE = new BNiagaraNetworkBatchAgent();

  public static final Type TYPE = Sys.loadType(BNiagaraNetworkBatchAgent.class);

  @Override public Type getType() { return TYPE; }
  
  /*
   * provide the unique identifier for this device (its station name) that can be used
   * to re-connect the batch job context to the actual device
   */
  public BSimple getBatchDeviceId(BDevice device)
  {
    // The id is the station name, which getBatchDevice matches against the station's name; the
    // cast assumes a BNiagaraStation.
    return BString.make(((BNiagaraStation)device).getStationName());
  }
  
  /*
   * return the actual device given the device network and the unique id
   */
  public BDevice getBatchDevice(BDeviceNetwork network, BSimple deviceId)
  {
    // Any other network kind cannot hold Niagara stations, so null is returned.
    if (!(network instanceof BNiagaraNetwork))
    {
      return null;
    }
    // The concrete extension types are looked up on first use and cached for the life of the
    // class.
    if (EXT_TYPES == null)
    {
      EXT_TYPES = Sys.getRegistry().getConcreteTypes(BProvisioningStationExt.TYPE.getTypeInfo());
    }
    StringBuffer query = new StringBuffer();
    // The id is cast to BString and its text is embedded directly into the BQL where clause.
    query.append("bql:select slotPath from niagaraDriver:NiagaraStation stop where name = '").append(((BString)deviceId).toString()).append("' and ( ");
    for (int i = 0; i < EXT_TYPES.length; i++)
    {
      if (i > 0)
      { 
        query.append("or ");
      }
      // Each extension is addressed by the name moduleName_typeName, so only extensions in a slot
      // of that name are matched; with types a:X and b:Y this reads "(a_X.enabled or b_Y.enabled
      // )".
      query.append(EXT_TYPES[i].getModuleName()).append('_').append(EXT_TYPES[i].getTypeName()).append(".enabled ");
    }
    query.append(')');
    
    BITable table = (BITable)BOrd.make(query.toString()).get(network);

    TableCursor c = table.cursor();

    if (c.next())
    {
      // Only the first matching row is used; the slot path in column 0 is resolved against the
      // network to get the station.
      return (BNiagaraStation)BOrd.make(c.getString(table.getColumns().get(0))).get(network);
    }
    return null;
  }

  public BDeviceNetwork getDeviceNetwork(BDevice device)
  {
    return ((BNiagaraStation)device).getNiagaraNetwork();
  }

  public BDevice[] listBatchDevices(BDeviceNetwork network)
  {
    Array devices = new Array(BNiagaraStation.class);
    try
    {
      network.lease(1);
      BSpace space = BOrd.toSpace(network);
      //look up the concrete provisioningStationExt types once.
      if (EXT_TYPES == null)
      {
        EXT_TYPES = Sys.getRegistry().getConcreteTypes(BProvisioningStationExt.TYPE.getTypeInfo());
      }
      //create the bql query as a or of any of the provisioningStationExt sub classes properties enabled    
      StringBuffer query = new StringBuffer();
      // With no concrete extension types, no where clause is appended.
      query.append("bql:select slotPath from niagaraDriver:NiagaraStation stop ");
      for (int i = 0; i < EXT_TYPES.length; i++)
      {
        if (i == 0)
        {
          query.append("where ");
        }
        else
        {
          query.append("or ");
        }
        query.append(EXT_TYPES[i].getModuleName()).append('_').append(EXT_TYPES[i].getTypeName()).append(".enabled ");
      }
      BIDataTable table = (BIDataTable)BOrd.make(query.toString()).get(network);
      Column c = table.getColumns().get(0);
      //walk thru the table to find any stations with at least one of the provisioning extensions
      //enabled on it. If we find one that does then add it the device array.
      HashSet<String> knownStations = new HashSet<String>();
      TableCursor tc = table.cursor();
      while (tc.next())
      {
        String stationName = tc.getString(c);
        // A slot path already seen is skipped, so each station is added at most once.
        if (!knownStations.contains(stationName))
        {
          BNiagaraStation station = (BNiagaraStation)BOrd.make(stationName).get(space);
          knownStations.add(stationName);
          devices.add(station);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure is rethrown, so callers never receive a partial list.
      e.printStackTrace();
      throw new BajaRuntimeException(e);
    }
    return (BNiagaraStation[])devices.trim();
  }

  /* 
   * is the device a valid batch device?
   * if the device is a niagara station then
   * return true if any of it's BProvisioningStationExt sub
   * classes are enabled.
   */
  public boolean isBatchDevice(BDevice device)
  {
    //first check it is a niagara station.
    if (!(device instanceof BNiagaraStation))
    {
      return false;
    }
    // check to see if the station has any of the extensions enabled.
    BIDataTable table = (BIDataTable)BOrd.make("bql:select slotPath from provisioningNiagara:ProvisioningStationExt stop where enabled").get(device);
    // True if at least one enabled ProvisioningStationExt, of any subclass, sits under the
    // station.
    return table.cursor().next();
  }

  private static TypeInfo[] EXT_TYPES = null;

}
