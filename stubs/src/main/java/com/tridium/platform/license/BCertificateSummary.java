// Stand-in for the Niagara framework's BCertificateSummary: what a host holds of a vendor's certificate (vendor,
// generated and expiration dates); "empty" when the host has none.
package com.tridium.platform.license;

import com.tridium.sys.license.dom.VendorCertificate;
import java.io.IOException;
import javax.baja.file.BIFile;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCertificateSummary
  extends BSimple
{
  public static final BCertificateSummary DEFAULT = new BCertificateSummary("", 0, 0);

  private BCertificateSummary(String vendor, long generated, long expiration)
  {
    this.vendor = vendor;
    this.generated = generated;
    this.expiration = expiration;
  }

  public static BCertificateSummary make(VendorCertificate cert)
  {
    return new BCertificateSummary(cert.getVendor(), cert.getGenerated(), cert.getExpiration());
  }

  /** The summary of a ".certificate" file; IOException when it is not a valid certificate. */
  public static BCertificateSummary make(BIFile file) throws IOException
  {
    return make(VendorCertificate.make(file));
  }

  public static BCertificateSummary[] make(VendorCertificate[] certs)
  {
    BCertificateSummary[] r = new BCertificateSummary[certs.length];
    for (int i = 0; i < certs.length; i++) r[i] = make(certs[i]);
    return r;
  }

  public static BCertificateSummary[] make(CertificateInfo[] infos)
  {
    BCertificateSummary[] r = new BCertificateSummary[infos.length];
    for (int i = 0; i < infos.length; i++) r[i] = make(infos[i].vendorCertificate);
    return r;
  }

  /** The summary of a vendor whose certificate the host lacks. */
  public static BCertificateSummary makeEmpty(String vendor)
  {
    return new BCertificateSummary(vendor, 0, 0);
  }

  public String getVendor() { return vendor; }

  /** When the held certificate was generated, in millis; 0 when none is held. */
  public long getCertificateGenerated() { return generated; }

  public boolean isEmpty() { return generated == 0; }

  public String encodeToString() { return generated + ";" + expiration + ";" + vendor; }

  public BObject decodeFromString(String s) throws IOException
  {
    String[] p = s.split(";", 3);
    if (p.length < 3) throw new IOException("bad certificate summary: " + s);
    try { return new BCertificateSummary(p[2], Long.parseLong(p[0]), Long.parseLong(p[1])); }
    catch (NumberFormatException e) { throw new IOException("bad certificate summary: " + s); }
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof BCertificateSummary)) return false;
    BCertificateSummary c = (BCertificateSummary)o;
    return c.vendor.equals(vendor) && c.generated == generated && c.expiration == expiration;
  }

  public int hashCode() { return vendor.hashCode() * 31 + Long.hashCode(generated); }

  public String toString() { return vendor + (isEmpty() ? " (none)" : " " + new java.util.Date(generated)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateSummary.class);

  private final String vendor;
  private final long generated;
  private final long expiration;
}
