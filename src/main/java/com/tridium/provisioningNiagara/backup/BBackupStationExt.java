package com.tridium.provisioningNiagara.backup;

import com.tridium.batchJob.BBatchJobStepLogFile;
import com.tridium.provisioningNiagara.BProvisioningStationExt;
import com.tridium.provisioningNiagara.software.BInstallStep;
import com.tridium.util.TimeFormat;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BIJobStepSummary;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.provisioningNiagara.backup.BProvisioningBackupStep;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;

/**
 *   BackupStationExt
 *   The <code>BackupStationExt</code> is the station side extension to be mixed into station
 *   objects that support backup/restore via Provisioning.
 */
public class BBackupStationExt
        extends BProvisioningStationExt
{

////////////////////////////////////////////////////////////////
// Property "lastBackupTime"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code lastBackupTime} property.
     * @see com.tridium.provisioningNiagara.backup.BBackupStationExt#getLastBackupTime
     * @see com.tridium.provisioningNiagara.backup.BBackupStationExt#setLastBackupTime
     */
    public static final Property lastBackupTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);
    /**
     * Read-only, and BAbsTime.NULL until a value has been set.
     */
    public BAbsTime getLastBackupTime() { return (BAbsTime)get(lastBackupTime); }
    public void setLastBackupTime(BAbsTime v) { set(lastBackupTime, v, null); }

////////////////////////////////////////////////////////////////
// Action "startBackup"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code startBackup} action.
     * @see com.tridium.provisioningNiagara.backup.BBackupStationExt#startBackup()
     */
    public static final Action startBackup = newAction(0, null);
    /**
     * Invoke the {@code startBackup} action.
     * @see com.tridium.provisioningNiagara.backup.BBackupStationExt#startBackup
     */
    public BOrd startBackup() { return (BOrd)invoke(startBackup, null, null); }

////////////////////////////////////////////////////////////////
// Topic "backupCreated"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code backupCreated} topic.
     * @see com.tridium.provisioningNiagara.backup.BBackupStationExt#fireBackupCreated
     */
    public static final Topic backupCreated = newTopic(0, null);
    /**
     * Fire an event for the {@code backupCreated} topic.
     * @see com.tridium.provisioningNiagara.backup.BBackupStationExt#backupCreated
     */
    public void fireBackupCreated(BOrd event) { fire(backupCreated, event, null); }

    //region Type
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBackupStationExt.class);
    //endregion Type

    /**
     * Start a restore job.
     * @param file a {@link javax.baja.file.BIFile}
     * @param cx a {@link javax.baja.sys.Context}
     * @return a {@link javax.baja.batchJob.BBatchJob}
     */
    public BBatchJob startRestore(BIFile file, Context cx)
            throws Exception
    {
        // The restore job targets this station by name, with a single install step that reinstalls
        // the backup file.
        BNiagaraNetworkJob job = new BNiagaraNetworkJob(getNiagaraStation().getStationName());
        job.addStep(new BInstallStep(file, false));
        // The restore is submitted through the batch job service under the caller's context, and
        // the returned job is the submitted one.
        return ((BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(this)).submitJob(job, cx);
    }

    /**
     * List backups that have been created for this station.
     * @return a list of {@link javax.baja.file.BIFile}.
     */
    public BIFile[] listBackupFiles()
            throws Exception
    {
        BBatchJobService bajs = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(this);
        bajs.lease(3);
        Array backups = new Array(BIFile.class);
        // Backup steps are matched by a deviceId equal to the station name. Backups recorded under
        // any other name do not appear in this list.
        Cursor cursor = bajs.getJobQueryManager().listStepSummaries(BProvisioningBackupStep.TYPE, "deviceId",
                BString.make(getNiagaraStation().getStationName()), this); // get the step summary that matches the criteria
        while(cursor.next(BIJobStepSummary.class)) { // walk through them
            try {
                BBatchJobStepLogFile stepLog = BBatchJobStepLogFile.find((BIJobStepSummary)cursor.get(), this); // retrieve job step log
                BBackupStepDetails backupDetails = (BBackupStepDetails)stepLog.getDetails(); // get details to get backup file ord
                // Only successful steps count. Failed, canceled or still-running backup steps add
                // nothing to the list.
                if (backupDetails.getState() == BJobState.success) { // if state is success ...
                    try {
                        BIFile bif = (BIFile)backupDetails.getBackupFileOrd().get(this); // ... get the backup file ...
                        backups.add(bif); // ... add the file to the backups list
                    } catch (UnresolvedException e) { // the backup file could not be resolved; skip it
                    }
                }
            } catch (UnresolvedException e) { } // if the job step log file is not found, nothing to worry about
        }

        // The result is sized to the files found and is empty when there are none.
        return (BIFile[])backups.trim();
    }

    /**
     * The display name comes from the "BackupStationExt" key in this type's module lexicon,
     * localized for cx.
     */
    public String getDisplayNameInParent(Context cx) {
        return Lexicon.make(TYPE.getModule(), cx).getText("BackupStationExt");
    }


// startBackup action
    public BOrd doStartBackup(Context cx) throws Exception {
        // An unoperational station gets BOrd.NULL and no job is submitted, so callers must handle
        // a null ord.
        if (isUnoperational()) return BOrd.NULL;

        BBatchJob job = BProvisioningBackupStep.makeJob(getNiagaraStation().getStationName());
        // The job must be submitted before its handle ord is read. That handle is the value the
        // startBackup action returns.
        job.submit(cx);
        return job.getHandleOrd();
    }

    public BOrd newBackupFileOrd() throws Exception {
        String stationName = getNiagaraStation().getStationName();
        FilePath module = new FilePath("^provisioningNiagara/stationData").merge(stationName);
        FilePath path = module.merge("backups");

        StringBuffer buf = new StringBuffer("backup_");
        buf.append(stationName);
        buf.append("_");
        // The file name has minute resolution, so two backups of one station made in the same
        // minute get the same ord. The name reads backup_<stationName>_YYMMDD_HHmm.dist.
        buf.append(TimeFormat.format(BAbsTime.now(), "YYMMDD_HHmm"));
        buf.append(".dist");
        return BOrd.make(path.merge(buf.toString()));
    }

    @Override
    public BIcon getIcon() { return icon; }
    private static final BIcon icon = BIcon.std("backup.png");
}
