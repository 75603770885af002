/*
 * Collects vendor licenses and certificates in memory and turns them into file-transfer elements
 * for a daemon platform. Callers fill the two lists through addLicense and addCertificate.
 * getLicenseSummaries and getCertificateSummaries build summary objects from those same lists.
 * getTransferElements serializes each entry into a byte array addressed to its installed file path
 * in the daemon session's file space, skipping licenses whose host id is neither "*" nor the
 * platform's host id.
 */
package com.tridium.provisioningNiagara.license;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.installable.BInstallable;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayOutputStream;

import javax.baja.platform.ICancelHint;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;

public class BLicenseInstallable extends BInstallable {

  public BLicenseInstallable()
  {
    // The element classes are resolved once through loadClass and cached in static fields, so only
    // the first construction pays for Class.forName; Array needs the class to build typed arrays
    // on trim.
    licenses = new Array(licenseInfoClass == null ? (licenseInfoClass = loadClass("com.tridium.platform.license.LicenseInfo")) : licenseInfoClass);
    certs = new Array(certificateInfoClass == null ? (certificateInfoClass = loadClass("com.tridium.platform.license.CertificateInfo")) : certificateInfoClass);
  }

  public Type getType()
  {
    return TYPE;
  }

  public void addLicense(VendorLicense info) {
    // No duplicate check is made, so adding the same license twice yields two entries and two
    // transfer elements.
    licenses.add(new LicenseInfo(info, null));
  }

  public void addCertificate(VendorCertificate info) {
    certs.add(new CertificateInfo(info, null));
  }

  public BEnvLicenseSummary[] getLicenseSummaries()
  {
    // The cast succeeds because trim builds its array from the element class given to the Array
    // constructor.
    return BEnvLicenseSummary.make((LicenseInfo[])(LicenseInfo[])licenses.trim());
  }

  public BCertificateSummary[] getCertificateSummaries()
  {
    return BCertificateSummary.make((CertificateInfo[])(CertificateInfo[])certs.trim());
  }

  public long getProcessingFlags(BDaemonPlatform platform, DaemonSessionTaskListener listener)
  {
    // The flags are a fixed value that ignores both the platform and the listener.
    return 1L;
  }

  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform platform, StoreCache storeCache,
      ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    Array elements = new Array(fileTransferMessageElementClass == null
            ? (fileTransferMessageElementClass = loadClass("com.tridium.platform.daemon.message.FileTransferMessageElement"))
            : fileTransferMessageElementClass);
    // Only licenses for any host ("*") or for this platform's host id are transferred
    for (int i=0; i<licenses.size(); i++)
    {
      LicenseInfo info = (LicenseInfo)licenses.get(i);
      // Example: on a platform with host id H1, licenses for "*" and for H1 are sent, while a
      // license for H2 is dropped.
      if (info.vendorLicense.getHostId().equals("*") ||  info.vendorLicense.getHostId().equals(platform.getHostId())) {
        // A fresh buffer per entry keeps each file's bytes separate from the next one's.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        info.write(out, true);
        ByteArrayFileTransferElement ele =
            new ByteArrayFileTransferElement(info.getInstalledFilePath(),
                              out.toByteArray(), platform.getDaemonSession().getFileSpace());
        elements.add(ele);
      }
    }
    for (int i=0; i<certs.size(); i++)
    {
      // Certificates get no host check, so each one becomes a transfer element.
      IFileInfo info = (IFileInfo)certs.get(i);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      info.write(out, true);
      ByteArrayFileTransferElement ele =
          new ByteArrayFileTransferElement(info.getInstalledFilePath(),
                            out.toByteArray(), platform.getDaemonSession().getFileSpace());
      elements.add(ele);
    }

    // Licenses come first in the result, in insertion order, followed by the certificates.
    return (FileTransferMessageElement[])(FileTransferMessageElement[])elements.trim();
  }

  /**
  * Close any resources being used.
  */      
  public void close()
    throws Exception
  {
  }

  /**
  * Returns this installable as its local instance.
  */   
  public BInstallable makeLocalInstance()
  {
    // No copy is made, so callers share this instance and its lists.
    return this;
  }

  /**
   * Filled by addLicense and read by both getLicenseSummaries and getTransferElements.
   */
  private Array licenses;
  private Array certs;

  /**
   * Read-only properties that give the installable's name and descriptive text.
   */
  public static final Property installableName = newProperty(Flags.READONLY, "licenses", null);
  public static final Property description = newProperty(Flags.READONLY, "Installs licenses and/or certificates for a station", null);

  // TYPE
  public static final Type TYPE = Sys.loadType(BLicenseInstallable.class);
  static Class fileTransferMessageElementClass;
  static Class licenseInfoClass;
  static Class certificateInfoClass;

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, an Error, so the constructor and field
   * initializers need no checked-exception handling.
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
