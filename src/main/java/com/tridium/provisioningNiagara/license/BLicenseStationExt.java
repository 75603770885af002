/*
 * Tracks how a remote station's licenses and certificates compare with the portal. The
 * asynchronous poll action runs doPoll, which builds summaries from the files in the station's
 * !licenses and !certificates directories in the daemon file space. It asks PortalLicenseUtil for
 * newer licenses and certificates, sets licenseStatus and stamps lastUpdate. makeLicenseSummary
 * must run before makeCertificateSummaries, because the latter reads the stored licenseSummary to
 * add empty entries for vendors that have no certificate file.
 */
package com.tridium.provisioningNiagara.license;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningStationExt;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;

/**
 * BLicenseStationExt provides license and certificate information for a
 * station and checks it against the portal for updates.
 *
 * @see  BProvisioningStationExt
 *
 */
public class BLicenseStationExt extends BProvisioningStationExt {

  /**
   * Set in doPoll's finally block, so it records failed attempts as well as successful ones; it
   * starts as BAbsTime.NULL.
   */
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate,v,null); }
  public static final Property lastUpdate = newProperty(Flags.READONLY, BAbsTime.NULL,null);

  public BLicenseStatus getLicenseStatus() { return (BLicenseStatus)get(licenseStatus); }
  public void setLicenseStatus(BLicenseStatus v) { set(licenseStatus,v,null); }
  /**
   * Starts as unknown and returns to unknown whenever a poll throws.
   */
  public static final Property licenseStatus = newProperty(Flags.READONLY, BLicenseStatus.unknown,null);

  public BEnvLicenseSummary getLicenseSummary() { return (BEnvLicenseSummary)get(licenseSummary); }
  public void setLicenseSummary(BEnvLicenseSummary v) { set(licenseSummary,v,null); }
  /**
   * Replaced by each successful call to makeLicenseSummary, and read by makeCertificateSummaries.
   */
  public static final Property licenseSummary = newProperty(Flags.READONLY, new BEnvLicenseSummary(), null);

  public BVector getCertificateSummaries() { return (BVector)get(certificateSummaries); }
  public void setCertificateSummaries(BVector v) { set(certificateSummaries,v,null); }
  /**
   * Holds one BCertificateSummary per vendor, keyed by the slot-escaped vendor name.
   */
  public static final Property certificateSummaries = newProperty(Flags.READONLY, new BVector(), null);

  /**
   * Poll the baja station, looking for updated license info.
   */
  public void poll()
  {
    // Invokes the asynchronous action, which the component framework dispatches to doPoll.
    invoke(poll, null, null);
  }
  public static final Action poll = newAction(Flags.ASYNC, null);



  /**
   * @undocumented Type
   */
  public Type getType() { return TYPE; }

  /**
   * @undocumented DisplayNameInParent
   */
  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("LicenseStationExt");
  }


  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  public void doPoll()
         throws Exception
  {
    // An early return here leaves both status and lastUpdate unchanged.
    if (isUnoperational())
      return;

    try
    {
      // Compare the station's licenses and certificates to those on the portal
      BEnvLicenseSummary newSummaries[] = new BEnvLicenseSummary[]{makeLicenseSummary()};
      VendorLicense[] newLicenses = PortalLicenseUtil.getUpdatedLicenses(
          newSummaries, LicenseDatabase.LOCAL_INSTANCE);
      VendorCertificate[] newCerts = PortalLicenseUtil.getUpdatedCertificates(
                  makeCertificateSummaries(), CertificateDatabase.LOCAL_INSTANCE);
      // The station counts as up to date only when the portal offers neither a newer license nor a
      // newer certificate; one of either makes it out of date.
      if (newLicenses.length == 0 && newCerts.length == 0)
        setLicenseStatus(BLicenseStatus.upToDate);
      else
        setLicenseStatus(BLicenseStatus.outOfDate);
    }
    catch (Exception e1)
    {
      // Any failure resets the status to unknown before processException handles the error. This
      // includes the exceptions thrown when the station or its platform connection is down.
      setLicenseStatus(BLicenseStatus.unknown);
      processException(e1);
    }
    finally
    {
      // Runs on both success and failure, but not on the early return above.
      setLastUpdate(BAbsTime.now());
    }
  }

  /**
   * Create an env license summary by finding the station's license files
   * from the daemon. Also load the local license database with any file
   * found to be valid.
   *
   *   @return  summary file for station
   *   @throws  BajaRuntimeException if station not operational
   */
  public BEnvLicenseSummary makeLicenseSummary()
         throws Exception
  {
    // The guard makes the method throw rather than return a partial summary when the extension
    // cannot run.
    if (isUnoperational())
    {
      throw new BajaRuntimeException("License ext for " + getNiagaraStation().getDisplayName(null) + " status is " + getStatus());
    }

    // The station's platform connection must be operational and have a live daemon session, or the
    // method throws before reading any files.
    BPlatformConnection pc = (BPlatformConnection)getNiagaraStation().getMixIn(BPlatformConnection.TYPE);
    if (pc.isUnoperational())
    {
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) + " status is " + pc.getStatus());
    }

    BDaemonSession session = pc.getDaemonSession();
    if (session == null)
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) + " is unavailable");
    // The remote platform view supplies the host id and brand that seed the summary.
    BRemoteDaemonPlatform remotePlatform = BRemoteDaemonPlatform.make(session, null, false);
    remotePlatform.checkSession(null);

    // When the brand part is null, the brand id becomes null rather than a part name.
    String brandId = remotePlatform.getBrandPart().isNull() ? null
                                        : remotePlatform.getBrandPart().getPartName();
    BEnvLicenseSummary envSummary = new BEnvLicenseSummary(remotePlatform.getHostId(), brandId);

    // Register each license file in the station's !licenses directory and
    // update the environment license summary.
    BDirectory averDir = (BDirectory)session.getFileSpace().findFile(new FilePath("!licenses"));
    // A station without a !licenses directory yields a summary carrying only the host id and
    // brand.
    if (averDir != null)
    {
      BIFile[] files = averDir.listFiles();
      for (int i = 0; i < files.length; i++)
      {
        // Only files with the extension "license" are read; all other files are ignored.
        if ("license".equals(files[i].getExtension()))
        {
          // Put the file into the local portal license db
          try
          {
            // A file that fails to parse or register is logged and skipped, so one bad file does
            // not abort the summary. If the database add succeeds but updateVendorInfo fails, the
            // license still stays in the local database.
            VendorLicense info = VendorLicense.make(files[i]);
            LicenseDatabase.LOCAL_INSTANCE.add(info);
            envSummary.updateVendorInfo(info);
          }
          catch(Exception e)
          {
            LOG.error("Invalid license file - " + files[i] + 
                " for station " + getNiagaraStation().getDisplayName(null));
          }
        }
      }
    }

    // Stored before returning so that makeCertificateSummaries can read its vendor list.
    setLicenseSummary(envSummary);
    return envSummary;
  }

  /**
   * Create an array of certificate summaries by finding the station's
   * certificate files from the daemon.
   *
   *   @return  certificate summaries for the station
   *   @throws  BajaRuntimeException if station not operational
   */
  public BCertificateSummary[] makeCertificateSummaries()
         throws Exception
  {
    if (isUnoperational())
    {
      throw new BajaRuntimeException("License ext for " + getNiagaraStation().getDisplayName(null) + " status is " + this.getStatus());
    }

    BPlatformConnection pc = (BPlatformConnection)getNiagaraStation().getMixIn(BPlatformConnection.TYPE);
    if (pc.isUnoperational())
    {
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) + " status is " + pc.getStatus());
    }

    BDaemonSession session = pc.getDaemonSession();
    if (session == null)
      throw new BajaRuntimeException("Platform connection for " + getNiagaraStation().getDisplayName(null) + " is unavailable");

    // Summarize each certificate file in the station's !certificates directory
    BDirectory certDir = 
       (BDirectory)session.getFileSpace().findFile(new FilePath("!certificates"));
    // Typed by BCertificateSummary so that trim yields the array type returned at the end.
    Array sums = new Array(bCertificateSummaryClass == null ? (bCertificateSummaryClass = loadClass("com.tridium.platform.license.BCertificateSummary")) : bCertificateSummaryClass);
    ((BVector)getCertificateSummaries()).removeAll();
    if (certDir != null)
    {
      BIFile[] files = certDir.listFiles();
      for(int i=0; i<files.length; ++i)
      {
        // Only files with the extension "certificate" are summarized.
        if ("certificate".equals(files[i].getExtension())) 
        {
          try
          {
            // Each parsed certificate goes both into the returned array and into the
            // certificateSummaries vector under its escaped vendor name. An invalid file is logged
            // and skipped.
            BCertificateSummary sum = BCertificateSummary.make(files[i]);
            // update known certificates based on actual station contents
            sums.add(sum);
            ((BVector)getCertificateSummaries()).add(SlotPath.escape(sum.getVendor()),
                sum);
          }
          catch(Exception e)
          {
            LOG.error("Invalid certificate file - " + files[i] + 
                " for station " + getNiagaraStation().getDisplayName(null));
          }
        }
      }
    }
    
    // Check to see if we're missing any certificate summaries
    String[] vendors = getLicenseSummary().getVendors();
    // Example: licenses from vendors A and B with a certificate file only for A add an empty
    // summary for B, so the result holds two entries.
    for(int i=0; i<vendors.length; ++i)
    {
      String propName = SlotPath.escape(vendors[i]);
      if (((BVector)getCertificateSummaries()).getProperty(propName) == null)
      {
        BCertificateSummary sum = BCertificateSummary.makeEmpty(vendors[i]);
        sums.add(sum);
        ((BVector)getCertificateSummaries()).add(propName,sum);
      }
    }

    // File-based summaries come first in the result, followed by any empty placeholders.
    return (BCertificateSummary[])(BCertificateSummary[])sums.trim();
  }

  /**
   * Updates regardless of whether there are differences.
   */
  public void setCertificateSummaries(BCertificateSummary[] summaries)
  {
    ((BVector)getCertificateSummaries()).removeAll();
    // Each summary is copied with newCopy, so the vector never holds the caller's instances. The
    // earlier removeAll drops vendors that are absent from the new array.
    for (int i=0; i<summaries.length; i++)
    {
      ((BVector)getCertificateSummaries()).add(SlotPath.escape(summaries[i].getVendor()), summaries[i].newCopy());
    }
  }

  public BIcon getIcon() { return icon; }
  /**
   * The standard document icon shown for this extension.
   */
  private static final BIcon icon = BIcon.std("doc.png");
  private static final Log LOG = Log.getLog("provisioningNiagara");


  //////////////////////////////////////////////////////////////////
  // TYPE
  //////////////////////////////////////////////////////////////////
  public static final Type TYPE = Sys.loadType(BLicenseStationExt.class);
  /**
   * Cached on first use by makeCertificateSummaries.
   */
  static Class bCertificateSummaryClass;

  /**
   * Converts a missing class into an Error, so callers need no checked-exception handling.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
