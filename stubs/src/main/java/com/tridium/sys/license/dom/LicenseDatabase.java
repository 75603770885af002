// Stand-in for the Niagara framework's LicenseDatabase: the supervisor's licences for its stations' hosts, one
// "<hostId>/<vendor>.license" file each in a folder (LOCAL_INSTANCE: "licenses" in the station home); imports and
// exports licence archives (.lar: a zip of .license and .certificate files).
package com.tridium.sys.license.dom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.baja.sys.Sys;

public class LicenseDatabase
{
  /** The supervisor's database; its folder follows the running station's home. */
  public static final LicenseDatabase LOCAL_INSTANCE = new LicenseDatabase(null, CertificateDatabase.LOCAL_INSTANCE);

  /** A database over the folder (null: the running station's "licenses" folder); archives' certificates go to certs. */
  public LicenseDatabase(File dir, CertificateDatabase certs)
  {
    this.dir = dir;
    this.certs = certs;
  }

  File getDir()
  {
    return dir != null ? dir : new File(Sys.getStationHome(), "licenses");
  }

////////////////////////////////////////////////////////////////
// Licences
////////////////////////////////////////////////////////////////

  /** Stores the licence unless the host already has one of the vendor at least as new; true when it was stored. */
  public synchronized boolean add(VendorLicense license) throws IOException
  {
    for (VendorLicense old : getLicenses(license.getHostId()))
      if (old.sameKey(license) && old.getGenerated() >= license.getGenerated()) return false;
    File f = file(license);
    f.getParentFile().mkdirs();
    license.save(new FileOutputStream(f), true);
    return true;
  }

  /** Removes the host's licence of the licence's vendor. */
  public synchronized void remove(VendorLicense license) throws IOException
  {
    File f = file(license);
    if (f.exists() && !f.delete()) throw new IOException("cannot delete " + f);
    File[] left = f.getParentFile().listFiles();
    if (left != null && left.length == 0) f.getParentFile().delete();
  }

  /** The licences held for the host, by vendor. */
  public synchronized VendorLicense[] getLicenses(String hostId)
  {
    List<VendorLicense> list = new ArrayList<>();
    File hostDir = new File(getDir(), fileName(hostId));
    String[] names = hostDir.list();
    if (names != null)
    {
      Arrays.sort(names);
      for (String n : names)
      {
        if (!n.endsWith(".license")) continue;
        try { list.add(VendorLicense.make(n, new FileInputStream(new File(hostDir, n)), true)); }
        catch (IOException e) { /* not a licence: skipped */ }
      }
    }
    return list.toArray(new VendorLicense[0]);
  }

  /** The host's licences for the brand (a licence without a brand is for every brand; a null brand takes all). */
  public synchronized VendorLicense[] getLicenses(String hostId, String brandId)
  {
    List<VendorLicense> list = new ArrayList<>();
    for (VendorLicense l : getLicenses(hostId))
      if (brandId == null || l.getBrandId().isEmpty() || l.getBrandId().equals(brandId)) list.add(l);
    return list.toArray(new VendorLicense[0]);
  }

  /** The hosts that licences are held for. */
  public synchronized String[] getHostIds()
  {
    List<String> ids = new ArrayList<>();
    File[] dirs = getDir().listFiles(File::isDirectory);
    if (dirs != null)
    {
      Arrays.sort(dirs);
      for (File d : dirs) ids.add(unescape(d.getName()));
    }
    return ids.toArray(new String[0]);
  }

  /** Every licence held (a snapshot), host by host. */
  public synchronized Iterator<VendorLicense> iterator()
  {
    List<VendorLicense> all = new ArrayList<>();
    for (String h : getHostIds()) all.addAll(Arrays.asList(getLicenses(h)));
    return all.iterator();
  }

////////////////////////////////////////////////////////////////
// Archives
////////////////////////////////////////////////////////////////

  /** Adds the licences and certificates of a licence archive (zip); an archive with neither is an error. */
  public void importLicenses(InputStream in) throws IOException
  {
    int found = 0;
    ZipInputStream zip = new ZipInputStream(in);
    for (ZipEntry e; (e = zip.getNextEntry()) != null; )
    {
      String name = e.getName();
      if (e.isDirectory()) continue;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      for (int n; (n = zip.read(b)) >= 0; ) buf.write(b, 0, n);
      InputStream data = new ByteArrayInputStream(buf.toByteArray());
      if (name.endsWith(".license")) { add(VendorLicense.make(name, data, true)); found++; }
      else if (name.endsWith(".certificate")) { certs.add(VendorCertificate.make(name, data, true)); found++; }
    }
    if (found == 0) throw new IOException("no licence or certificate in the archive");
  }

  /** Writes every licence held, with their vendors' certificates, as a licence archive. */
  public void exportLicenses(OutputStream out) throws IOException
  {
    exportLicenses(getHostIds(), out);
  }

  /** Writes the licences of the hosts, with their vendors' certificates, as a licence archive. */
  public void exportLicenses(String[] hostIds, OutputStream out) throws IOException
  {
    ZipOutputStream zip = new ZipOutputStream(out);
    Set<String> vendors = new LinkedHashSet<>();
    for (String h : hostIds)
    {
      for (VendorLicense l : getLicenses(h))
      {
        zip.putNextEntry(new ZipEntry("licenses/" + fileName(h) + "/" + l.getLicenseName()));
        l.save(zip, false);
        zip.closeEntry();
        vendors.add(l.getVendor());
      }
    }
    for (String v : vendors)
    {
      VendorCertificate c = certs.getCertificate(v);
      if (c == null) continue;
      zip.putNextEntry(new ZipEntry("certificates/" + c.getCertificateName()));
      c.save(zip, false);
      zip.closeEntry();
    }
    zip.finish();
    zip.flush();
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  private File file(VendorLicense l)
  {
    return new File(new File(getDir(), fileName(l.getHostId())), fileName(l.getVendor()) + ".license");
  }

  /** A name safe as a file name: letters, digits, '-' and '_' kept, every other byte as %XX. */
  static String fileName(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8))
    {
      char c = (char)(b & 0xff);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') sb.append(c);
      else sb.append('%').append(String.format("%02X", b & 0xff));
    }
    return sb.toString();
  }

  private static String unescape(String s)
  {
    try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); }
    catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
  }

  private final File dir;
  private final CertificateDatabase certs;
}
