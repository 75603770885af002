/*
 * Passes license and certificate operations through the "niagaraProv" provisioning channel of the
 * component's Fox connection. It also recomputes the license status of named Niagara stations. The
 * status action runs in two passes over the network's stations. The first pass collects license
 * and certificate summaries. Updates are then fetched, either online through PortalLicenseUtil or
 * against the local license and certificate databases. The second pass marks each station upToDate
 * or outOfDate. started() decides, from a brand property, whether allowLicenseServerAccess stays
 * user-editable.
 */
package com.tridium.provisioningNiagara.license;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.BrandProps;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.baja.batchJob.BValueList;
import javax.baja.driver.BDevice;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;

/**
 * Gives access to the supervisor's licenses through the provisioning channel and
 * determines the license status of Niagara stations.
 */
public class BSupervisorLicenses
  extends BComponent
{

  /**
   * Slot for the flag that allows access to the license server.
   */
  public static final Property allowLicenseServerAccess = newProperty(0, true, null);
  
  /**
   * A command that will be used as entry point to call the doUpdateStationLicenseStatus 
   * method and pass in the associated data to determine the license status for the specified
   * stations.
   */
  public static final Action updateStationLicenseStatus = newAction(Flags.HIDDEN, BValueList.DEFAULT, null);
  
  ////////////////////////////////////////////////////////////////
  // Property accessors
  ////////////////////////////////////////////////////////////////

  /** Accessor for {@link #allowLicenseServerAccess allowLicenseServerAccess} property. */
  public boolean getAllowLicenseServerAccess() { return getBoolean(allowLicenseServerAccess); }

  /** Mutator for {@link #allowLicenseServerAccess allowLicenseServerAccess} property. */
  public void setAllowLicenseServerAccess(boolean v) { setBoolean(allowLicenseServerAccess, v, null); }
  
  /**
   * Invoking the action makes the framework call doUpdateStationLicenseStatus with the same list.
   */
  public void updateStationLicenseStatus(BValueList v) { invoke(updateStationLicenseStatus, v, null); }

  public Type getType() { return TYPE; }

  /**
   * If license.onlineRequest is true, the allowLicenseServerAccess property is made
   * editable.  Otherwise it is made readonly so that the user can't modify it, and
   * it is switched off.
   */
  public void started()
  {
    // When the brand file lacks license.onlineRequest, the default true applies and the property
    // stays editable.
    if (getBrandProps().get("license.onlineRequest", true))
    {
      setFlags(allowLicenseServerAccess,
              getFlags(allowLicenseServerAccess) & ~Flags.READONLY);
    }
    else
    {
      setFlags(allowLicenseServerAccess,
             getFlags(allowLicenseServerAccess) | Flags.READONLY);

      // Writes false only when it is currently true, so an already-off flag is not set again.
      if (getAllowLicenseServerAccess())
      {
        setAllowLicenseServerAccess(false);
      }
    }
  }
  ////////////////////////////////////////////////////////////////
  // Channel
  ////////////////////////////////////////////////////////////////

  protected BNiagaraProvisioningChannel getChannel()
  {
    // Casts the session to BFoxSession, so the pass-through methods below work only on a component
    // reached over Fox. The channel is looked up on each call, not cached.
    return (BNiagaraProvisioningChannel)((BFoxSession)getSession())
          .getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
  }

  ////////////////////////////////////////////////////////////////
  // Live Access (Through Channel)
  ////////////////////////////////////////////////////////////////
  
  public VendorLicense[] getUpdatedLicenses(BEnvLicenseSummary[] summaries)
    throws Exception
  {
    // Each pass-through method returns or throws whatever the channel call does.
    return getChannel().getUpdatedLicenses(summaries);
  }
  
  public BEnvLicenseSummary[] getLicenseSummaries(String[] hostIds) throws Exception
  {
    return getChannel().getLicenseSummaries(hostIds);
  }

  public BCertificateSummary[] getCertificateSummaries() throws Exception
  {
    return getChannel().getCertificateSummaries();
  }
    
  public void importLicenseFile(BIFile file) throws Exception
  {
    getChannel().importLicenseFile(file);
  }

  public String[] getLicensedHostIds() throws Exception
  {
    return getChannel().getLicensedHostIds();
  }
  
  public VendorLicense[] getLicenses(String hostId) throws Exception
  {
    return getChannel().getLicenses(hostId);
  }
  
  public void exportLicenses(OutputStream out) throws Exception
  {
    getChannel().exportLicenses(out);
  }
  
  public void exportLicenses(String[] hostIDs, OutputStream out) throws Exception
  {
    getChannel().exportLicenses(hostIDs, out);
  }
  
  public void remove(VendorLicense license) throws Exception
  {
    getChannel().removeLicense(license);
  }
  
  public Iterator licenseIterator() throws Exception
  {
    return getChannel().licenseIterator();
  }
  
  public boolean add(VendorLicense license) throws Exception
  {
    return getChannel().addLicense(license);
  }
  
  public boolean add(VendorCertificate cert) throws Exception
  {
    return getChannel().addCertificate(cert);
  }
 
  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////
  
  /**
   * Receives the list of station names and updates the license status of
   * those stations.
   */
  public void doUpdateStationLicenseStatus(BValueList v) throws Exception
  {
    // An empty list returns before any station is touched or any license request is made.
    if (v.size() == 0) return;
    
    // Names go into a set for fast lookup; repeated names collapse into one entry.
    Set stations = new HashSet();

    for (int i = 0; i < v.size(); i++)
    {
      stations.add(((BString)v.getValue(i)).toString());
    }

    // Every device of the Niagara network is cast to BNiagaraStation and then filtered by name.
    BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);

    BDevice[] allDevices = network.getDevices();

    Map summaries = new HashMap();
    Map certificates = new HashMap();
    Map certificateSummaries = new HashMap();

    for (int i = 0; i < allDevices.length; i++)
    {
      BNiagaraStation station = (BNiagaraStation)allDevices[i];
      if (!stations.contains(station.getStationName())) continue;

      BLicenseStationExt licenseExt = (BLicenseStationExt)station.getMixIn(BLicenseStationExt.TYPE);
      // Stations skipped here are skipped again in the second pass. They keep their previous
      // status and last-update time.
      if (licenseExt.isUnoperational()) continue;
      
      BPlatformConnection plate = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      if (plate.isUnoperational()) continue;
      if (plate.getDaemonSession() == null) continue;

      // The status is reset to unknown before any request. If a later step throws, the station is
      // left unknown with a fresh timestamp.
      licenseExt.setLicenseStatus(BLicenseStatus.unknown);
      licenseExt.setLastUpdate(BAbsTime.now());
      
      BEnvLicenseSummary licenseSummary = licenseExt.makeLicenseSummary();
      // Summaries are keyed by host id, so a later station with the same host id replaces an
      // earlier one.
      summaries.put(licenseSummary.getHostId(), licenseSummary);

      Map certificatesBySummary = new HashMap();
      BCertificateSummary[] certs = licenseExt.makeCertificateSummaries();
      for (int j = 0; j < certs.length; j++)
      {
        String vendor = certs[j].getVendor();
        certificatesBySummary.put(vendor, certs[j]);

        BCertificateSummary existing = (BCertificateSummary)certificateSummaries.get(vendor);

        // Keeps the most recently generated certificate summary per vendor across all stations.
        // For example, generated values 100 then 200 keep the 200 one; on a tie the first seen is
        // kept.
        if (existing == null ||
            existing.getCertificateGenerated() < certs[j].getCertificateGenerated())
        {
          certificateSummaries.put(vendor, certs[j]);
        }
      }

      certificates.put(licenseSummary.getHostId(), certificatesBySummary);
    }

    Map licenses = new HashMap();
    BEnvLicenseSummary[] ls = new BEnvLicenseSummary[summaries.size()];
    summaries.values().toArray(ls);

    BCertificateSummary[] cs = new BCertificateSummary[certificateSummaries.size()];
    certificateSummaries.values().toArray(cs);
    
    VendorLicense[] updates;

    // The same online/local choice is repeated below when storing licenses and fetching
    // certificates.
    if (PortalLicenseUtil.requestLicensesOnline())
    {
      updates = PortalLicenseUtil.getPortalUpdates(ls);
    }
    else
    {
      updates = PortalLicenseUtil.getUpdatedLicenses(ls, LicenseDatabase.LOCAL_INSTANCE);
    }
    
    for (int i = 0; i < updates.length; i++)
    {
      String vendor = updates[i].getVendor();

      // Only in local mode are the updated licenses recorded into the local license database.
      if (!PortalLicenseUtil.requestLicensesOnline())
      {
        LicenseDatabase.LOCAL_INSTANCE.add(updates[i]);
      }

      // Updates are grouped per host id so the second pass can apply them to the matching station.
      Array licensesForHost = (Array)licenses.get(updates[i].getHostId());
      if (licensesForHost == null)
      {
        licensesForHost = new Array(VendorLicense.class);
        licenses.put(updates[i].getHostId(), licensesForHost);
      }

      licensesForHost.add(updates[i]);

      Map certsForHost = (Map)certificates.get(updates[i].getHostId());
      // A vendor that got a license update but had no certificate on that host gets an empty
      // certificate summary. The second pass then compares it against the database too.
      if (!certsForHost.containsKey(vendor))
      {
        certsForHost.put(vendor, BCertificateSummary.makeEmpty(vendor));
      }

      if (!certificateSummaries.containsKey(vendor))
      {
        certificateSummaries.put(vendor, BCertificateSummary.makeEmpty(vendor));
      }
    }
    
    if (PortalLicenseUtil.requestLicensesOnline())
    {
      // Certificates fetched online are added to the local certificate database, which the second
      // pass reads. In local mode the local database is passed to the utility instead.
      VendorCertificate[] certUpdates = PortalLicenseUtil.getPortalUpdates(cs);
      
      for (int j = 0; j < certUpdates.length; j++)
        CertificateDatabase.LOCAL_INSTANCE.add(certUpdates[j]);
    }
    else
    {
      PortalLicenseUtil.getUpdatedCertificates(cs, CertificateDatabase.LOCAL_INSTANCE);
    }
    
    
    for (int i = 0; i < allDevices.length; i++)
    {
      BNiagaraStation station = (BNiagaraStation)allDevices[i];
      if (!stations.contains(station.getStationName())) continue;

      BLicenseStationExt licenseExt = (BLicenseStationExt)station.getMixIn(BLicenseStationExt.TYPE);
      if (licenseExt.isUnoperational()) continue;
      
      BPlatformConnection plate = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
      if (plate.isUnoperational()) continue;
      if (plate.getDaemonSession() == null) continue;

      // A copy of the station's current summary receives the deltas, so the stored summary is not
      // changed here.
      BEnvLicenseSummary newSummary = (BEnvLicenseSummary)licenseExt.getLicenseSummary().newCopy();
      
      // Starts as upToDate; any license delta or newer certificate below changes it to outOfDate.
      BLicenseStatus newStatus = BLicenseStatus.upToDate;
      
      Array deltas =
        (Array)licenses.get(licenseExt.getLicenseSummary().getHostId());

      if (deltas != null)
      {
        // One delta is enough to mark the station outOfDate; all deltas are still applied to the
        // copy.
        for (int i2 = 0; i2 < deltas.size(); i2++)
        {
          newSummary.updateVendorInfo((VendorLicense)deltas.get(i2));
          newStatus = BLicenseStatus.outOfDate;
        }
      }

      Map certsForStation = (Map)certificates.get(newSummary.getHostId());

      for (Iterator it = certsForStation.keySet().iterator(); it.hasNext(); )
      {
        String vendor = (String)it.next();
        BCertificateSummary certSummary =
          (BCertificateSummary)certsForStation.get(vendor);
        
        VendorCertificate cert = CertificateDatabase.LOCAL_INSTANCE.getCertificate(vendor);

        // A station whose certificate summary is older than the certificate now in the local
        // database is out of date, even with no license deltas.
        if (cert != null && certSummary.getCertificateGenerated() < cert.getGenerated())
        {
          newStatus = BLicenseStatus.outOfDate;
        }
      }
      
      // The final status and a new timestamp replace the unknown state set in the first pass.
      licenseExt.setLicenseStatus(newStatus);
      licenseExt.setLastUpdate(BAbsTime.now());
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Utils
  ////////////////////////////////////////////////////////////////
  
  protected BrandProps getBrandProps()
  {
    if (brandProps == null)
    {
      // The brand properties are read once from the file space resolved relative to this
      // component, then cached.
      brandProps = new BrandProps((BFileSpace)BOrd.make("file:").get(this));
    }
    
    return brandProps;
  }
  
  public BIcon getIcon() { return icon; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSupervisorLicenses.class);
  private static final BIcon icon = BIcon.std("doc.png");

  /**
   * Cache filled on first use by getBrandProps.
   */
  private BrandProps brandProps = null;
}
