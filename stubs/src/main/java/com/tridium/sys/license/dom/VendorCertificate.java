// Stand-in for the Niagara framework's VendorCertificate: a vendor's certificate, parsed from its .certificate XML text.
package com.tridium.sys.license.dom;

import java.io.IOException;
import java.io.InputStream;
import javax.baja.file.BIFile;

/** {@code <certificate vendor="Acme" version="1.0" generated="2024-01-15" expiration="never"> ... </certificate>}. */
public final class VendorCertificate
  extends VendorFile
{
  private VendorCertificate(String source, InputStream in, boolean close) throws IOException
  {
    super(source, in, close, "certificate");
  }

  public static VendorCertificate make(String source, InputStream in, boolean close) throws IOException
  {
    return new VendorCertificate(source, in, close);
  }

  public static VendorCertificate make(BIFile file) throws IOException
  {
    return new VendorCertificate(file.getFilePath().getBody(), file.getInputStream(), true);
  }

  /** The file name the certificate is installed under: "<vendor>.certificate". */
  public String getCertificateName() { return getVendor() + ".certificate"; }

  public String toString() { return getVendor() + ".certificate"; }
}
