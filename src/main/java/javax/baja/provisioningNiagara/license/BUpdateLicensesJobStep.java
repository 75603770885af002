/*
 * Updates vendor licenses and certificates across the stations of a network in one aggregated
 * pass. doRun first gathers each reachable station's license summary, keyed by host id, and its
 * certificate summaries, keyed by vendor, keeping the newest certificate seen per vendor. It then
 * fetches newer licenses from the licensing portal when server access is allowed, uses newer
 * licenses from the local license database when the portal delivered none, and stores certificates
 * from the portal in the local certificate database. Finally it schedules at most one
 * BLicenseInstallable per station through the Niagara job op, and installComplete copies the
 * installed summaries back into that station's license extension.
 */
package javax.baja.provisioningNiagara.license;

import com.tridium.install.installable.BInstallable;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.license.BLicenseInstallable;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.license.BLicenseStatus;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;
import com.tridium.util.ThrowableUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.batchJob.driver.BNetworkStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.naming.SlotPath;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.BFormat;

/**
 * BUpdateLicensesJobStep is a network job step used to update vendor
 * licenses and certificates for a set of niagara stations.  This is
 * generally a remote operation, so this class is designed to aggregate
 * as much as possible.
 *
 */
public class BUpdateLicensesJobStep
  extends BNetworkJobStep
  implements ICancelHint, NiagaraNetworkJobOp.InstallListener
{

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpdateLicensesJobStep.class);

////////////////////////////////////////////////////////////////
// BNetworkJobStep
////////////////////////////////////////////////////////////////

  /**
   * Collect the existing license and certificate summaries of the
   * stations, look up newer licenses and certificates, and schedule
   * their installation on the stations.
   */
  protected void doRun(BBatchJobService service,
                       BNetworkStepDetails details,
                       BDeviceNetwork network,
                       BDevice[] children,
                       DeviceNetworkJobOp op)
    throws Exception
  {
    // The op must be a NiagaraNetworkJobOp, because its install method is what schedules the
    // per-station installs below.
    NiagaraNetworkJobOp niagaraOp = (NiagaraNetworkJobOp)op;
    
    // get list of existing licenses from stations
    
    HashMap existingLicenses = new HashMap();  // hostId -> BEnvLicenseSummary
    // Maps host id to a map of vendor to BCertificateSummary for each reachable station; the inner
    // maps gain empty summaries for newly licensed vendors and drive the certificate check in the
    // install pass.
    HashMap oemToCertSummaries = new HashMap();
    HashMap latestCertificates = new HashMap();  // vendor -> BCertificateSummary
    
    // Sys.getService throws when the network extension is not registered, so the step fails before
    // any station is contacted.
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
    
    for(int i=0; i<children.length; ++i)
    {
      checkCanceled();

      BNiagaraStation stn = (BNiagaraStation)children[i];

      details.start("provisioningNiagara", "UpdateLicensesJobStep.getExisting", stn.getDisplayName(null));
      
      BLicenseStationExt licenseExt = (BLicenseStationExt)stn.getMixIn(BLicenseStationExt.TYPE);
      // Each failed check below ends this station's entry as failed and skips it; the install pass
      // repeats the same checks, so a skipped station is given neither licenses nor certificates.
      if (licenseExt.isUnoperational())
      {
        details.endFailed("provisioningNiagara", "UpdateLicensesJobStep.licenseExtUnoperational", new String[] {stn.getDisplayName(null), BFormat.getEncodedPattern(licenseExt.getStatus())});
        continue;
      }

      BPlatformConnection conn = (BPlatformConnection)stn.getMixIn(BPlatformConnection.TYPE);
      if (conn.isUnoperational())
      {
        details.endFailed("provisioningNiagara", "UpdateLicensesJobStep.platformConnUnoperational", new String[] {stn.getDisplayName(null), BFormat.getEncodedPattern(conn.getStatus())});
        continue;
      }

      if(conn.getDaemonSession() == null)
      {
        details.endFailed("provisioningNiagara", "UpdateLicensesJobStep.platformConnUnavailable", new String[] {stn.getDisplayName(null)});
        continue;
      }

      checkCanceled();
      BEnvLicenseSummary envSummary = licenseExt.makeLicenseSummary();
      // Keyed by host id, so when two stations report the same host id only the later summary is
      // kept.
      existingLicenses.put(envSummary.getHostId(), envSummary);

      checkCanceled();
      HashMap existingCerts = new HashMap();
      BCertificateSummary[] certSummaries = licenseExt.makeCertificateSummaries();
      checkCanceled();

      for (int cert = 0; cert < certSummaries.length; ++cert)    
      {
        String certVendor = certSummaries[cert].getVendor();
        existingCerts.put(certVendor, certSummaries[cert]);
        BCertificateSummary latestCert = (BCertificateSummary)latestCertificates.get(certVendor);
                
        // Keeps the summary with the largest generated value per vendor across all stations; for
        // example, values of 100 on one station and 200 on another leave the 200 summary to be
        // sent to the portal.
        if ((latestCert == null) || (latestCert.getCertificateGenerated() < certSummaries[cert].getCertificateGenerated()))
        {
          latestCertificates.put(certVendor, certSummaries[cert]);
        }
      }

      oemToCertSummaries.put(envSummary.getHostId(), existingCerts);
      details.endSuccess();
    }  

    // the local license database is only consulted when the portal
    // delivered no new license
    boolean localSyncNeeded = true;
    HashMap newLicenses = new HashMap();  // hostId -> Array of VendorLicense
    // get list of new licenses from portal    
    if (ext.getLicenses().getAllowLicenseServerAccess())
    {
      try
      {
        // The portal is queried once with every gathered summary rather than once per station.
        BEnvLicenseSummary[] summaries = new BEnvLicenseSummary[existingLicenses.size()];
        existingLicenses.values().toArray(summaries);
        
        VendorLicense[] newLicArray = PortalLicenseUtil.getPortalUpdates(summaries);    
        // save retrieved licenses to database
        for(int i=0; i<newLicArray.length; ++i)
        {
          String vendorName = newLicArray[i].getVendor();
          // Each license from the portal is also saved in the local license database, and is
          // queued for the station with that host id.
          LicenseDatabase.LOCAL_INSTANCE.add(newLicArray[i]);
          
          Array pendingLicensesUpdates = (Array)newLicenses.get(newLicArray[i].getHostId());
          if (pendingLicensesUpdates == null)
          {
            // The element class is loaded once and cached in vendorLicenseClass, so later Arrays
            // reuse it.
            pendingLicensesUpdates = new Array(vendorLicenseClass == null ? (vendorLicenseClass = classForName("com.tridium.sys.license.dom.VendorLicense")) : vendorLicenseClass);
            newLicenses.put(newLicArray[i].getHostId(), pendingLicensesUpdates);
          }
          
          pendingLicensesUpdates.add(newLicArray[i]);
          
          HashMap existingCertMap = (HashMap)oemToCertSummaries.get(newLicArray[i].getHostId());
          // An empty summary for a vendor the station has no certificate for makes the install
          // pass look up that vendor's certificate for it.
          if (!existingCertMap.containsKey(vendorName))
          {
            existingCertMap.put(vendorName, BCertificateSummary.makeEmpty(vendorName));
          }
          
          // also request the certificate of a vendor no station has yet
          if (!latestCertificates.containsKey(vendorName))
          {
            latestCertificates.put(vendorName, BCertificateSummary.makeEmpty(vendorName));
          }
          //because we just added a new product license from our portal, no need to sync local
          localSyncNeeded = false;
        }          
      }
      catch(Exception e)
      {
        // A portal failure is only logged; localSyncNeeded stays true if no license was processed
        // before the failure, so the local database is used instead.
        details.message("provisioningNiagara", "UpdateLicensesJobStep.licenseSyncFailed", new String[] {ThrowableUtil.dumpToString(e)});
      }
    }

    // if the portal is disabled or delivered nothing, use the newer
    // licenses from the local database
    if (localSyncNeeded)
    {
      Iterator iter = existingLicenses.values().iterator();
      while(iter.hasNext())
      {
        BEnvLicenseSummary summary = (BEnvLicenseSummary)iter.next();
        Array pendingLicensesUpdates = (Array)newLicenses.get(summary.getHostId());
        // Local licenses are looked up by the host id and brand id of each gathered summary.
        VendorLicense[] licenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(summary.getHostId(), summary.getBrandId());
        
        for(int i=0; i<licenses.length; ++i)
        {
          // Only licenses newer than the station's current license from the same vendor are
          // queued; for example, a local license generated at 500 against a station value of 400
          // is queued, while one at 400 is not.
          if (licenses[i].getGenerated() > summary.getLicenseGenerated(licenses[i].getVendor()))
          {
            if (pendingLicensesUpdates == null)
            {
              pendingLicensesUpdates = new Array(vendorLicenseClass == null ? (vendorLicenseClass = classForName("com.tridium.sys.license.dom.VendorLicense")) : vendorLicenseClass);
              newLicenses.put(summary.getHostId(), pendingLicensesUpdates);
            }
            pendingLicensesUpdates.add(licenses[i]);
          }
        }
      }
    }

    if (ext.getLicenses().getAllowLicenseServerAccess())
    {
      try
      {
        // Sends the newest known summary per vendor, including empty ones for new vendors. The
        // returned certificates only go into the local certificate database, where the install
        // pass reads them.
        BCertificateSummary[] latestCertArray = new BCertificateSummary[latestCertificates.size()];
        latestCertificates.values().toArray(latestCertArray);
        // save retrieved certificates to database
        VendorCertificate[] latestCertsFromPortal = PortalLicenseUtil.getPortalUpdates(latestCertArray);  
        for(int i=0; i<latestCertsFromPortal.length; ++i)
        {
          CertificateDatabase.LOCAL_INSTANCE.add(latestCertsFromPortal[i]);
        }
      }
      catch(Exception e)
      {
        // A certificate failure is only logged, and the install pass then works with whatever the
        // local certificate database already holds.
        details.message("provisioningNiagara", "UpdateLicensesJobStep.certSyncFailed", new String[] {ThrowableUtil.dumpToString(e)});
      }
    }

    
    // schedule installs on stations
    
    for(int i=0; i<children.length; ++i)
    {
      checkCanceled();

      BNiagaraStation stn = (BNiagaraStation)children[i];
      BLicenseStationExt licenseExt = (BLicenseStationExt)stn.getMixIn(BLicenseStationExt.TYPE);
      // These are the same checks as the gathering pass, so every station that gets past them has
      // an entry in oemToCertSummaries; no failure is logged a second time.
      if (licenseExt.isUnoperational()) continue;
      
      BPlatformConnection conn = (BPlatformConnection)stn.getMixIn(BPlatformConnection.TYPE);
      // if no connection, then there is nothing can be done on it
      if ((conn.isUnoperational()) || (conn.getDaemonSession() == null)) continue;

      BLicenseInstallable installable = null;

      // A copy is updated with each new license's vendor info, so the station's stored summary is
      // not changed here; installComplete sets it afterwards.
      BEnvLicenseSummary existingEnvSummary = (BEnvLicenseSummary)licenseExt.getLicenseSummary().newCopy();
      Array newEnvLicense = (Array)newLicenses.get(licenseExt.getLicenseSummary().getHostId());

      if ((newEnvLicense != null) && (newEnvLicense.size() > 0))
      {
        for (int j = 0; j < newEnvLicense.size(); j++)
        {
          VendorLicense license = (VendorLicense)newEnvLicense.get(j);
          existingEnvSummary.updateVendorInfo(license);    
          // The installable is registered with the op on first use and filled afterwards, so one
          // installable carries all of a station's new licenses and certificates, with this step
          // as its install listener.
          if (installable == null)
          {
            // only schedule install if we have something to update
            installable = new BLicenseInstallable();
            niagaraOp.install(stn, installable, this);
          }
          installable.addLicense(license);      
          
          details.message("provisioningNiagara", "UpdateLicensesJobStep.scheduleLicense", new String[] {license.getLicenseName(), stn.getDisplayName(null)});
        }
      }
      else
      {
        details.message("provisioningNiagara", "UpdateLicensesJobStep.noUpdatedLicenses", stn.getDisplayName(null));
      }

      // A copy of the station's certificate summaries receives each newer certificate through
      // updateCertSummaries.
      BVector updatedSummaries = (BVector)licenseExt.getCertificateSummaries().newCopy();
      Map existingCertificates = (Map)oemToCertSummaries.get(existingEnvSummary.getHostId());


      boolean updatedCerts = false;
      // Covers every vendor recorded for this station, including vendors added with empty
      // summaries when the portal delivered licenses.
      Set vendorSlotNameSet = existingCertificates.keySet();
      Iterator it = vendorSlotNameSet.iterator();
      while(it.hasNext())
      {
        String vendorId = (String)it.next();
        BCertificateSummary certSummary = (BCertificateSummary)existingCertificates.get(vendorId);
        if(certSummary == null)
          certSummary = BCertificateSummary.makeEmpty(vendorId);
        
        VendorCertificate cert = CertificateDatabase.LOCAL_INSTANCE.getCertificate(vendorId);
        // With no local certificate there is nothing to install; a message is logged only when the
        // station has no certificate for this vendor either.
        if(cert == null)
        {
          if(certSummary.isEmpty())
          {
            details.message("provisioningNiagara", "UpdateLicensesJobStep.vendorCertMissing", new String[] {vendorId, stn.getDisplayName(null)});
          }
          continue;
        }

        // Schedules a certificate only when the local one is newer than the station's; for
        // example, a station value of 100 against a local value of 150 schedules it.
        if(certSummary.getCertificateGenerated() < cert.getGenerated())
        {
          updateCertSummaries(updatedSummaries, cert);
          if (installable == null)
          {
            // only schedule install if we have something to update
            installable = new BLicenseInstallable();
            niagaraOp.install(stn, installable, this);
          }       
          installable.addCertificate(cert);
          
          updatedCerts = true;
          
          // update detail status
          details.message("provisioningNiagara", "UpdateLicensesJobStep.scheduleCert", new String[] {cert.getVendor(), stn.getDisplayName(null)});
        }
      }
      
      if (!updatedCerts)
      {
        details.message("provisioningNiagara", "UpdateLicensesJobStep.noUpdatedCerts", stn.getDisplayName(null));
      }      
    }

  }


  /**
   * Replaces the vendor's entry in the vector, whose slot name is the escaped vendor name, or adds
   * the entry when the vendor has no slot yet.
   */
  private void updateCertSummaries(BVector certificateSummaries, VendorCertificate cert)
  {
    String slotName = SlotPath.escape(cert.getVendor());
    Property vendorSlot = certificateSummaries.getProperty(slotName);
    if(vendorSlot == null)
    {
      certificateSummaries.add(slotName, BCertificateSummary.make(cert));
    }
    else
    {
      certificateSummaries.set(vendorSlot, BCertificateSummary.make(cert));
    }

  }

  /**
   * Install listener callback to process the resulting certificates
   * after the install is complete
   */
  public void installComplete(BDeviceStepDetails details, BInstallable config, NiagaraNetworkJobOp op)
  {
    // An install that did not succeed leaves the extension untouched, so its license status is not
    // set to upToDate.
    if(details.getState() != BJobState.success) return;

    BNiagaraStation stn = (BNiagaraStation)details.getDevice();
    BLicenseStationExt ext = (BLicenseStationExt)stn.getMixIn(BLicenseStationExt.TYPE);

    BLicenseInstallable installable = (BLicenseInstallable)config;
    
    BEnvLicenseSummary[] envSummaries = installable.getLicenseSummaries();
    // Only the first license summary is applied, and the extension's license summary is left as it
    // was when the installable holds none.
    if(envSummaries.length > 0) 
    {
      ext.setLicenseSummary(envSummaries[0]);
    }
    
    ext.setCertificateSummaries(installable.getCertificateSummaries());
    ext.setLastUpdate(BAbsTime.now());
    ext.setLicenseStatus(BLicenseStatus.upToDate);    
  }



  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("doc.png");



  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need not
   * handle ClassNotFoundException.
   */
  static Class classForName(String name)
  {
    try { return Class.forName(name); }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Lazily filled cache of the VendorLicense class, used as the element type of the pending
   * license Arrays.
   */
  static Class vendorLicenseClass;

  //////////////////////////////////////////////////////////////////////////
  // Implementation Classes
  //////////////////////////////////////////////////////////////////////////

  /**
   * Daemon session task listener which passes each new task
   * message on to the step details.
   */
  protected static class Listener implements DaemonSessionTaskListener
  {
    /**
     * Forwards daemon task messages to the network step details, skipping any message equal to the
     * last one forwarded, so repeated updates do not flood the log.
     */
    public Listener(BNetworkStepDetails details)
    {
      this.details = details;
    }

    public void taskStarted(DaemonSessionTask task)
    {
      taskUpdated(task);
    }

    public void taskUpdated(DaemonSessionTask task)
    {
      // lastTaskMessage starts as null, so the first message is always forwarded; equals is called
      // on the task's message, so that message must not be null.
      if (!task.getMessage().equals(lastTaskMessage))
      {
        details.message(task.getMessage());
        lastTaskMessage = task.getMessage();
      }
    }

    public void taskFinished(DaemonSessionTask task)
    {
      taskUpdated(task);
    }
    
    public boolean isCancelEnabled()
    {
      // Reports cancel as disabled for the daemon tasks this listener follows.
      return false;
    }

    private String lastTaskMessage = null;
    private BNetworkStepDetails details;
    
  }
  
}
