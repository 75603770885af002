// Stand-in for the Niagara framework's CertificateDatabase: the supervisor's vendor certificates, one
// "<vendor>.certificate" file each in a folder (LOCAL_INSTANCE: "certificates" in the station home).
package com.tridium.sys.license.dom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.baja.sys.Sys;

public class CertificateDatabase
{
  /** The supervisor's database; its folder follows the running station's home. */
  public static final CertificateDatabase LOCAL_INSTANCE = new CertificateDatabase(null);

  /** A database over the folder; null for the running station's "certificates" folder. */
  public CertificateDatabase(File dir)
  {
    this.dir = dir;
  }

  File getDir()
  {
    return dir != null ? dir : new File(Sys.getStationHome(), "certificates");
  }

  /** Stores the certificate unless one of the vendor at least as new is held; true when it was stored. */
  public synchronized boolean add(VendorCertificate cert) throws IOException
  {
    VendorCertificate old = getCertificate(cert.getVendor());
    if (old != null && old.getGenerated() >= cert.getGenerated()) return false;
    File f = file(cert.getVendor());
    f.getParentFile().mkdirs();
    cert.save(new FileOutputStream(f), true);
    return true;
  }

  /** The vendor's certificate, or null. */
  public synchronized VendorCertificate getCertificate(String vendor)
  {
    File f = file(vendor);
    if (!f.isFile()) return null;
    try
    {
      return VendorCertificate.make(f.getPath(), new FileInputStream(f), true);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** Every valid certificate held, by vendor. */
  public synchronized VendorCertificate[] getCertificates()
  {
    List<VendorCertificate> list = new ArrayList<>();
    String[] names = getDir().list();
    if (names != null)
    {
      Arrays.sort(names);
      for (String n : names)
      {
        if (!n.endsWith(".certificate")) continue;
        try { list.add(VendorCertificate.make(n, new FileInputStream(new File(getDir(), n)), true)); }
        catch (IOException e) { /* not a certificate: skipped */ }
      }
    }
    return list.toArray(new VendorCertificate[0]);
  }

  private File file(String vendor)
  {
    return new File(getDir(), LicenseDatabase.fileName(vendor) + ".certificate");
  }

  private final File dir;
}
