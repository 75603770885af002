package com.tridium.provisioningNiagara.backup;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.software.BInstallStep;

import java.io.IOException;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.file.BIFile;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BackupStepDetails
 * Extends base details adding the backup file ord.
 */
public class BBackupStepDetails
        extends BDeviceStepDetails
{

////////////////////////////////////////////////////////////////
// Property "backupFileOrd"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code backupFileOrd} property.
     * Ord to the backup that has been made for this job.
     * @see com.tridium.provisioningNiagara.backup.BBackupStepDetails#getBackupFileOrd
     * @see com.tridium.provisioningNiagara.backup.BBackupStepDetails#setBackupFileOrd
     */
    public static final Property backupFileOrd = newProperty(Flags.READONLY, BOrd.NULL, null);
    public BOrd getBackupFileOrd() { return (BOrd)get(backupFileOrd); }
    public void setBackupFileOrd(BOrd v) { set(backupFileOrd, v, null); }

    //region Type
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBackupStepDetails.class);
    //endregion Type

    public BBackupStepDetails() {}

    public BBackupStepDetails(BNiagaraStation station, BDeviceJobStep jobStep) {
        super(station, jobStep);
        try
        {
            // The station needs a BBackupStationExt mix-in. If it has none, or the ord cannot be
            // made, the exception is dropped and backupFileOrd stays BOrd.NULL.
            BBackupStationExt be = (BBackupStationExt) station.getMixIn(BBackupStationExt.TYPE);
            // The ord is made when the details are built, so its timestamp is the step's creation
            // time, not the time the backup finished.
            setBackupFileOrd( be.newBackupFileOrd() );
        }
        catch (Exception e) {}
    }

    /**
     * Start restore job.
     *
     * @param baseObject any station object.
     * @param cx a {@link javax.baja.sys.Context}
     * @return a {@link javax.baja.naming.BOrd}
     */
    public BOrd startRestoreJob(BObject baseObject, Context cx)
            throws Exception
    {
        return startRestoreJob(baseObject, null, cx);
    }

    /**
     * Start restore job for a backup encoded with a passphrase other than the host's system passphrase.
     *
     * @param baseObject any station object.
     * @param passphrase the backup's passphrase, null when it is the host's.
     * @param cx a {@link javax.baja.sys.Context}
     * @return a {@link javax.baja.naming.BOrd}
     */
    public BOrd startRestoreJob(BObject baseObject, BPassword passphrase, Context cx)
            throws Exception
    {
        BBatchJobService bajs = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(baseObject);
        bajs.lease();
        // An UnresolvedException reaches the caller if the backup file no longer exists.
        BIFile backupFile = (BIFile)getBackupFileOrd().get(baseObject);
        BNiagaraNetworkJob job = new BNiagaraNetworkJob(getDeviceId().toString());
        BInstallStep step = new BInstallStep(backupFile, false);
        // A null passphrase leaves the step's default, which is the host's passphrase.
        if (passphrase != null) step.setPassPhrase(passphrase);
        job.addStep(step);
        // The job is submitted with a null context, and the job's nav ord is returned rather than
        // the job.
        return bajs.submitJob(job, null).getNavOrd();
    }

    /**
     * On dispose delete the backup file.
     */
    @Override
    public void doDispose()
            throws Exception
    {
        // The backup file can only be resolved and deleted inside a running station.
        if (Sys.getStation() == null) throw new IllegalStateException("Cannot dispose outside of station vm");

        if (!getBackupFileOrd().isNull()) {
            try
            {
                // This is resolved with no base object, so the stored ord must stand on its own.
                BIFile file = (BIFile)getBackupFileOrd().get();
                Log.getLog("provisioningNiagara").message("Deleting backup file " + file.getFilePath().getBody());
                file.delete();
            }
            catch (UnresolvedException ure) { Log.getLog("provisioningNiagara").error("Backup file not found: " + getBackupFileOrd()); }
            catch (IOException ioe) { Log.getLog("provisioningNiagara").error("Error deleting backup file " + getBackupFileOrd(), ioe); }
            // The ord is cleared even when the file was missing or could not be deleted, so a
            // later dispose does not try again.
            setBackupFileOrd(BOrd.NULL);
        }
      // The backup file is handled before the base class disposes.
      super.doDispose();
    }
}
