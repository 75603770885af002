package javax.baja.provisioningNiagara;

import com.tridium.provisioningNiagara.ProvisioningNiagaraManagerImpl;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.provisioningNiagara.backup.ProvisioningBackupManager;
import javax.baja.provisioningNiagara.station.ProvisioningStationManager;
import javax.baja.sys.BObject;

/**
 * Manager for the Niagara provisioning domain, giving access to the
 * device network, the backup manager and the station managers.
 */
public abstract class ProvisioningNiagaraManager
{
  /**
   * Each call builds a new manager around the given target. Nothing here caches it, so callers
   * should hold on to the instance rather than calling make repeatedly.
   */
  public static ProvisioningNiagaraManager make(BObject targetInstance)
    throws Exception
  {
    return new ProvisioningNiagaraManagerImpl(targetInstance);
  }

  /**
   * Get the device network.
   */
  public abstract BDeviceNetwork getDeviceNetwork()
    throws Exception;

  /**
   * Backup Manager
   */
  public abstract ProvisioningBackupManager getBackupManager()
    throws Exception;

  /**
   * Station Manager
   */
  public abstract ProvisioningStationManager getStationManager(BDevice director)
    throws Exception;
}
