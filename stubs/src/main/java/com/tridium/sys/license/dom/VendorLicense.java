// Stand-in for the Niagara framework's VendorLicense: a vendor's licence for a host, parsed from its .license XML text.
package com.tridium.sys.license.dom;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import javax.baja.file.BIFile;

/**
 * {@code <license vendor="Tridium" version="4.9" hostId="Qnx-..." brandId="..." generated="2024-01-15"
 * expiration="2025-01-15"> <feature name="maintenance" expiration="..."/> <feature name="unreleasedSwAccess"
 * expiration="..."/> ... </license>}. A hostId of "*" is a licence for any host; no brandId, any brand.
 */
public final class VendorLicense
  extends VendorFile
{
  private VendorLicense(String source, InputStream in, boolean close) throws IOException
  {
    super(source, in, close, "license");
    hostId = required("hostId");
  }

  public static VendorLicense make(String source, InputStream in, boolean close) throws IOException
  {
    return new VendorLicense(source, in, close);
  }

  public static VendorLicense make(BIFile file) throws IOException
  {
    return new VendorLicense(file.getFilePath().getBody(), file.getInputStream(), true);
  }

  public String getHostId() { return hostId; }

  /** The brand the licence is for, or "" when it is for any brand. */
  public String getBrandId() { return attrs.getOrDefault("brandId", "").trim(); }

  /** The file name the licence is installed under: "<vendor>.license". */
  public String getLicenseName() { return getVendor() + ".license"; }

  /** The end of the software maintenance agreement: the expiration of the "maintenance" feature. */
  public Optional<Long> getMaintenanceExpiration() { return featureExpiration("maintenance"); }

  /** Until when unreleased software may be installed: the expiration of the "unreleasedSwAccess" feature. */
  public Optional<Long> getUnreleasedSwAccessExpiration() { return featureExpiration("unreleasedSwAccess"); }

  private Optional<Long> featureExpiration(String feature)
  {
    String s = features.containsKey(feature) ? features.get(feature).get("expiration") : null;
    if (s == null) return Optional.empty();
    try
    {
      long t = parseDate(s, feature);
      return t == 0 ? Optional.empty() : Optional.of(t);
    }
    catch (IOException e)
    {
      return Optional.empty();
    }
  }

  boolean sameKey(VendorLicense o)
  {
    return o.hostId.equals(hostId) && o.getVendor().equals(getVendor());
  }

  public String toString() { return hostId + "." + getBrandId() + "." + getVendor(); }

  private final String hostId;
}
