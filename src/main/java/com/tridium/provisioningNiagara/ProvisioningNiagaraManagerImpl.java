/*
 * Serves a Niagara network to provisioning code. The constructor looks up the NiagaraNetwork
 * service once from the given base object and builds a single backup manager, and later calls
 * reuse both. Each getStationManager call instead builds a fresh station manager for the station
 * passed in.
 */
package com.tridium.provisioningNiagara;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.backup.ProvisioningBackupManagerImpl;
import com.tridium.provisioningNiagara.station.ProvisioningStationManagerImpl;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.ProvisioningNiagaraManager;
import javax.baja.provisioningNiagara.backup.ProvisioningBackupManager;
import javax.baja.provisioningNiagara.station.ProvisioningStationManager;
import javax.baja.sys.BObject;

public class ProvisioningNiagaraManagerImpl extends ProvisioningNiagaraManager
{
  public ProvisioningNiagaraManagerImpl(BObject base) throws Exception
  {
    // The ord is resolved against base only here, so the network is fixed for this manager's life;
    // the cast throws if the service is another type.
    nw = (BNiagaraNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork")
                              .get(base);
    backupManager = new ProvisioningBackupManagerImpl(this);
  }

  public BDeviceNetwork getDeviceNetwork() throws Exception
  {
    return getNiagaraNetwork();
  }

  public BNiagaraNetwork getNiagaraNetwork() throws Exception
  {
    return nw;
  }

  public BDevice getStationDevice(String stationName) throws Exception
  {
    return getNiagaraNetwork().getStation(stationName);
  }

  public ProvisioningBackupManager getBackupManager() throws Exception
  {
    return backupManager;
  }

  public ProvisioningStationManager getStationManager(BDevice station) throws Exception
  {
    // The cast throws ClassCastException for any device that is not a BNiagaraStation.
    return new ProvisioningStationManagerImpl(this, (BNiagaraStation)station);
  }

  private BNiagaraNetwork nw;
  private ProvisioningBackupManagerImpl backupManager;
}
