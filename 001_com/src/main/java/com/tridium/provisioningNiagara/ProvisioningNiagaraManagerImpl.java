/*
 * Resolves the Niagara network once, from a service ord relative to the given module, and builds
 * one backup manager at construction; both are handed out unchanged on every call. Station
 * managers are instead created anew for each device request.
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

/**
 * Implementation of the <code>ProvisioningNiagaraManager</code>.
 *
 */
public class ProvisioningNiagaraManagerImpl
  extends ProvisioningNiagaraManager
{
  public ProvisioningNiagaraManagerImpl(BObject module)
    throws Exception
  {
    // The ord is resolved against module; a failed lookup or a non-network result throws out of
    // the constructor.
    BOrd network = BOrd.make("service:NiagaraDriver:NiagaraNetwork");
    nw = (BNiagaraNetwork) network.get(module);
    backupManager = new ProvisioningBackupManagerImpl(this);
  }

  public BDeviceNetwork getDeviceNetwork()
    throws Exception
  {
    return getNiagaraNetwork();
  }

  public BNiagaraNetwork getNiagaraNetwork()
    throws Exception
  {
    return nw;
  }

  public ProvisioningBackupManager getBackupManager()
    throws Exception
  {
    return backupManager;
  }

  public ProvisioningStationManager getStationManager(BDevice device)
    throws Exception
  {
    // Each call makes a new manager; device must be a BNiagaraStation or the cast throws.
    return new ProvisioningStationManagerImpl(this, (BNiagaraStation) device);
  }


  private BNiagaraNetwork nw;

  private ProvisioningBackupManagerImpl backupManager;

}
