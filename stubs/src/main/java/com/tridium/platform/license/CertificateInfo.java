// Stand-in for the Niagara framework's CertificateInfo: a vendor certificate to install on a host, at
// "!certificates/<vendor>.certificate".
package com.tridium.platform.license;

import com.tridium.sys.license.dom.VendorCertificate;
import java.io.IOException;
import java.io.OutputStream;
import javax.baja.file.FilePath;

public class CertificateInfo
  implements IFileInfo
{
  /** The certificate, installed at installedPath (null: "!certificates/<vendor>.certificate"). */
  public CertificateInfo(VendorCertificate vendorCertificate, FilePath installedPath)
  {
    this.vendorCertificate = vendorCertificate;
    this.installedPath = installedPath != null ? installedPath
      : new FilePath("!certificates").merge(vendorCertificate.getCertificateName());
  }

  public void write(OutputStream out, boolean close) throws IOException
  {
    vendorCertificate.save(out, close);
  }

  public FilePath getInstalledFilePath() { return installedPath; }

  public String toString() { return vendorCertificate.toString(); }

  public final VendorCertificate vendorCertificate;
  private final FilePath installedPath;
}
