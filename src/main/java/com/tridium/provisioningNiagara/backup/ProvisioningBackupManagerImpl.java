package com.tridium.provisioningNiagara.backup;

import com.tridium.batchJob.BBatchJobStepLogFile;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningNiagaraManagerImpl;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BIJobStepSummary;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.provisioningNiagara.backup.ProvisioningBackupManager;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.util.Array;

/**
 *   ProvisioningBackupManagerImpl - Provisioning back-end controller API.
 */
public class ProvisioningBackupManagerImpl
        implements ProvisioningBackupManager
{

    public ProvisioningBackupManagerImpl(ProvisioningNiagaraManagerImpl p) {
        parent = p;
    }


    /**
     * Retrieve list of backup job step details made for the supplied device.
     *
     * @param baseObject the station device.
     * @return list of BDeviceStepDetails made for supplied device.
     */
    public BDeviceStepDetails[] listBackupStepDetails(BDevice baseObject)
            throws Exception
    {
        BBatchJobService bajs = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(baseObject);
        bajs.lease(3);

        Array backups = new Array(BBackupStepDetails.class);
        // baseObject must be a BNiagaraStation, otherwise the cast throws. Steps are matched by
        // station name, the same way as in BBackupStationExt.listBackupFiles.
        Cursor cursor = bajs.getJobQueryManager().listStepSummaries(BProvisioningBackupStep.TYPE, "deviceId",
                BString.make(((BNiagaraStation)baseObject).getStationName()), baseObject); // get the step summary that matches the criteria
        while(cursor.next(BIJobStepSummary.class)) { // walk through them
            try {
                BBatchJobStepLogFile stepLog = BBatchJobStepLogFile.find((BIJobStepSummary)cursor.get(), baseObject); // retrieve job step log
                BBackupStepDetails backupDetails = (BBackupStepDetails)stepLog.getDetails(); // get details to get backup file ord
                if (backupDetails.getState() == BJobState.success)
                {
                    // The details are returned rather than the files. Because of that, a
                    // successful step whose backup file is gone still appears here.
                    backups.add(backupDetails);
                }

            } catch (UnresolvedException e) { } // if the job step log file is not found, nothing to worry about
        }

        // Empty when no successful backup steps are found.
        return (BDeviceStepDetails[])backups.trim();

    }

    /**
     * Get the backup file made for the supplied step details.
     *
     * @param stepDetails details created for a backup step.
     * @return BOrd of the backup file.
     */
    public BOrd getBackupFileOrd(BDeviceStepDetails stepDetails)
            throws Exception
    {
        // Throws ClassCastException unless stepDetails is a BBackupStepDetails.
        return ((BBackupStepDetails)stepDetails).getBackupFileOrd();
    }

    /**
     * Start a restore job for a previously made backup found in the supplied step details parameter.
     *
     * @param stepDetails a {@link javax.baja.batchJob.driver.BDeviceStepDetails}
     * @return the BOrd of the job.
     */
    public BOrd startRestoreJob(BDeviceStepDetails stepDetails)
            throws Exception
    {
        // The backup ord is resolved against the parent's device network, and the job is submitted
        // with no context.
        return ((BBackupStepDetails)stepDetails).startRestoreJob(parent.getDeviceNetwork(), null);
    }

    private ProvisioningNiagaraManagerImpl parent;
}
