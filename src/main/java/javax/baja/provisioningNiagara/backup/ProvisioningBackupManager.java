package javax.baja.provisioningNiagara.backup;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;

/**
 * The interface to implement to return data for browsing backups
 *
 */
public interface ProvisioningBackupManager
{

  /**
   * List the backup step details for the specified device.
   */
  public BDeviceStepDetails[] listBackupStepDetails(BDevice device)
    throws Exception;

  /**
   * Get the ord of the path of the backup file for the specified details.
   */
  public BOrd getBackupFileOrd(BDeviceStepDetails details)
    throws Exception;

  /**
   * Start a restore job for the specified details and return its ord.
   */
  public BOrd startRestoreJob(BDeviceStepDetails details)
    throws Exception;

}
