// Stand-in for the Niagara framework's LicenseInfo: a vendor licence to install on a host, at "!licenses/<vendor>.license".
package com.tridium.platform.license;

import com.tridium.sys.license.dom.VendorLicense;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import javax.baja.file.FilePath;
import javax.baja.sys.Context;
import javax.baja.util.Version;

public class LicenseInfo
  implements IFileInfo
{
  /** The licence, installed at installedPath (null: "!licenses/<vendor>.license"). */
  public LicenseInfo(VendorLicense vendorLicense, FilePath installedPath)
  {
    this.vendorLicense = vendorLicense;
    this.installedPath = installedPath != null ? installedPath
      : new FilePath("!licenses").merge(vendorLicense.getLicenseName());
  }

  /** One line about the licence: "vendor version (generated yyyy-MM-dd, expires yyyy-MM-dd|never)". */
  public static String getSummaryText(VendorLicense license, Context cx)
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    Version v = license.getVersion();
    return license.getVendor() + (v == null ? "" : " " + v) + " (generated " + f.format(new Date(license.getGenerated()))
      + ", expires " + (license.getExpiration() == 0 ? "never" : f.format(new Date(license.getExpiration()))) + ")";
  }

  public void write(OutputStream out, boolean close) throws IOException
  {
    vendorLicense.save(out, close);
  }

  public FilePath getInstalledFilePath() { return installedPath; }

  public String toString() { return vendorLicense.toString(); }

  public final VendorLicense vendorLicense;
  private final FilePath installedPath;
}
