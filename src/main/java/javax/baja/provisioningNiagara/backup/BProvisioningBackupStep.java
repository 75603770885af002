/*
 * Backs up one Niagara station per device as a batch job step. makeJob builds a network job
 * holding this step. makeDetails attaches per-station details to this step as a hidden child slot.
 * doRun writes the backup to the file named by the last query of the details' backup file ord. A
 * running station is streamed over its fox client connection's backup channel, and a station that
 * is not running is zipped through the platform daemon by the backup service. When the step ends
 * in success, deviceJobStepComplete reports the new backup to the station's backup extension and
 * records the step's start time as the last backup time.
 */
package javax.baja.provisioningNiagara.backup;

import com.tridium.backup.BBackupChannel;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.backup.BBackupStationExt;
import com.tridium.provisioningNiagara.backup.BBackupStepDetails;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.backup.BBackupService;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.RemoteStation;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BIcon;
import javax.baja.sys.Flags;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * The backup job step.
 *
 */
public class BProvisioningBackupStep
  extends BDeviceJobStep
  implements BFoxClientConnection.Interest
{

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningBackupStep.class);

////////////////////////////////////////////////////////////////
// BProvisioningBackupStep
////////////////////////////////////////////////////////////////

  /**
   * Create a network job for the specified argument that
   * contains a single backup step.
   */
  public static BBatchJob makeJob(String deviceFilter)
  {
    BNiagaraNetworkJob job = new BNiagaraNetworkJob(deviceFilter);
    // The returned job holds just this one backup step.
    job.addStep(new BProvisioningBackupStep());
    return job;
  }

////////////////////////////////////////////////////////////////
// BDeviceJobStep
////////////////////////////////////////////////////////////////

  /**
   * Override to make details.
   */
  protected BDeviceStepDetails makeDetails(BDevice device)
  {
    BNiagaraStation stn = (BNiagaraStation)device;
    BBackupStepDetails results = new BBackupStepDetails(stn, this);
    // The slot name is the escaped station name, so a station name with characters not allowed in
    // slot names still gives a valid slot name.
    add(SlotPath.escape(stn.getStationName()), results, Flags.HIDDEN);
    return results;
  }

  /**
   * Perform the backup operation and populate the specified
   * details.
   */
  protected void doRun(BBatchJobService service,
                       BDeviceStepDetails details,
                       BDevice device,
                       DeviceNetworkJobOp op)
    throws Exception
  {
    BNiagaraStation stn = (BNiagaraStation)device;
    details.message("provisioningNiagara", "ProvisioningBackupStep.backingUp", stn.getDisplayName(null));
    
    BBackupService backupService;
    try
    {
      // When no backup service is registered, a fresh instance is created instead; doRun only uses
      // it on the path for a station that is not running.
      backupService = (BBackupService)Sys.getService(BBackupService.TYPE);
    }
    catch(ServiceNotFoundException e)
    {
      backupService = new BBackupService();
    }
    
    BBackupStationExt backupExt = (BBackupStationExt)stn.getMixIn(BBackupStationExt.TYPE);
    // A station whose backup extension is unoperational fails the step at once, with the
    // extension's status encoded into the message.
    if (backupExt.isUnoperational())
    {
      details.failed("provisioningNiagara", "ProvisioningBackupStep.backupExtUnoperational", new String[] { stn.getDisplayName(null), BFormat.getEncodedPattern(backupExt.getStatus())});
      details.complete(BJobState.failed);
      return;
    }
    
    OrdQuery[] queries = ((BBackupStepDetails)details).getBackupFileOrd().parse();
    // Only the last query of the ord is used as the path, so any host or session queries before it
    // are dropped and the file is made on the local file system.
    FilePath filePath = (FilePath)queries[queries.length-1];
    
    BPlatformConnection conn = (BPlatformConnection)stn.getMixIn(BPlatformConnection.TYPE);
    // A cancel check follows each remote call, so a cancel request stops the step before the next
    // round trip to the platform.
    checkCanceled(stn);

    RemoteStation remoteStation = conn.getPlatformDaemon().getStationManager().getStation(stn.getStationName());
    checkCanceled(stn);
    
    // A null station means the platform daemon has no station by this name, so the step fails
    // without creating a backup file.
    if (remoteStation == null)
    {
      details.failed("provisioningNiagara", "ProvisioningBackupStep.stationNotFound", stn.getDisplayName(null));
      details.complete(BJobState.failed);
    }
    else
    {
      BIFile file = BFileSystem.INSTANCE.makeFile(filePath);

      // The station's running status picks the path: a running station is backed up over fox, any
      // other status through the platform daemon.
      if (remoteStation.getStatus() == BStationStatus.running) // station running
      {
        checkCanceled(stn);
        
        // This step is passed as the connection's Interest, and the finally block below always
        // disengages it, even when the copy throws.
        stn.getClientConnection().engageNoRetry(this);
        InputStream in = null;
        OutputStream out = null;
        try
        {
          in = ((BBackupChannel)stn.getClientConnection().getChannels().get("backup", BBackupChannel.TYPE)).backup(false);
          checkCanceled(stn);

          out = new BufferedOutputStream(file.getOutputStream());
          // Copies in 4096-byte chunks until read returns a negative count, checking for cancel
          // after each chunk.
          int len; int size=4096; byte[] buf = new byte[size];
          while(true)
          {
            len = in.read(buf, 0, size);
            if (len < 0) break;
            out.write(buf, 0, len);
            checkCanceled(stn);
          }
          // Closing inside the try lets a flush or close failure reach the caller; setting out to
          // null stops the finally block from closing it a second time.
          out.close();
          out = null;
        }
        finally
        {
          // Close failures here are swallowed so an exception thrown by the copy is the one that
          // propagates.
          if (out != null) try { out.close(); } catch(Exception e) { }
          if (in != null) try { in.close(); } catch(Exception e) { }
          stn.getClientConnection().disengage(this);
        }
        
        details.message("provisioningNiagara", "ProvisioningBackupStep.backupFileWritten", file.getFilePath().getBody());
      }
      else  // station not running - back up through the platform daemon
      {
        // The canceler is made from the job that owns this step, so canceling that job also stops
        // the zip.
        backupService.zip(details.log(), BBackupService.makeCanceler(getJob()),
          conn.getPlatformDaemon(), file.getOutputStream(), true);
        
        details.message("provisioningNiagara", "ProvisioningBackupStep.backupFileWritten", file.getFilePath().getBody());
      }
    }
  }
  
  /**
   * If the backup is successful, then fire the backup created
   * event and set the last backup time in the backup ext of the station.
   */
  public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op)
  {
    // Details in any state other than success leave the extension unchanged, so no event is fired
    // and the last backup time stays as it was.
    if (details.getState() != BJobState.success) return;

    BNiagaraStation stn = (BNiagaraStation)details.getDevice();
    BBackupStationExt ext = (BBackupStationExt)stn.getMixIn(BBackupStationExt.TYPE);
    ext.fireBackupCreated(((BBackupStepDetails)details).getBackupFileOrd());
    // The recorded time is when the step started, not when the file finished writing.
    ext.setLastBackupTime(details.getStartTime());
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("backup.png");

}
