// Stand-in for the Niagara framework's PortalLicenseUtil: the licence portal (a licence server) is not here, so every
// request to it is refused; comparing hosts' summaries with a local licence or certificate database is done for real.
package com.tridium.platform.license;

import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.baja.file.BFileSystem;

public final class PortalLicenseUtil
{
  private PortalLicenseUtil() {}

  /** Whether licences are to be asked of the portal: the brand's "license.onlineRequest" (default true). */
  public static boolean requestLicensesOnline()
  {
    return new BrandProps(BFileSystem.INSTANCE).get("license.onlineRequest", true);
  }

  /** Asks the portal for newer licences: always refused. */
  public static VendorLicense[] getPortalUpdates(BEnvLicenseSummary[] summaries) throws IOException
  {
    throw refused(summaries.length + " host licence summaries");
  }

  /** Asks the portal for newer certificates: always refused. */
  public static VendorCertificate[] getPortalUpdates(BCertificateSummary[] summaries) throws IOException
  {
    throw refused(summaries.length + " certificate summaries");
  }

  /** The database's licences for each summary's host (and brand) generated after the host's licence of that vendor. */
  public static VendorLicense[] getUpdatedLicenses(BEnvLicenseSummary[] summaries, LicenseDatabase db)
  {
    List<VendorLicense> list = new ArrayList<>();
    for (BEnvLicenseSummary s : summaries)
      for (VendorLicense l : db.getLicenses(s.getHostId(), s.getBrandId()))
        if (l.getGenerated() > s.getLicenseGenerated(l.getVendor())) list.add(l);
    return list.toArray(new VendorLicense[0]);
  }

  /** The database's certificates generated after the summaries' certificates of their vendors. */
  public static VendorCertificate[] getUpdatedCertificates(BCertificateSummary[] summaries, CertificateDatabase db)
  {
    List<VendorCertificate> list = new ArrayList<>();
    for (BCertificateSummary s : summaries)
    {
      VendorCertificate c = db.getCertificate(s.getVendor());
      if (c != null && c.getGenerated() > s.getCertificateGenerated()) list.add(c);
    }
    return list.toArray(new VendorCertificate[0]);
  }

  private static IOException refused(String what)
  {
    return new IOException("licence portal refused the request for " + what + ": no licence server is reachable");
  }
}
