// Stand-in for the Niagara framework's BEnvLicenseSummary: what licences a host holds (host id, brand, and per vendor the
// licence's version, generated and expiration dates).
package com.tridium.platform.license;

import com.tridium.sys.license.dom.VendorLicense;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

public class BEnvLicenseSummary
  extends BStruct
{
  public static final Property hostId = newProperty(Flags.READONLY, "", null);
  public static final Property brandId = newProperty(Flags.READONLY, "", null);
  /** One line per vendor: "vendor TAB version TAB generated TAB expiration" (dates in millis, 0 = none). */
  public static final Property vendorLicenses = newProperty(Flags.READONLY, "", null);

  public BEnvLicenseSummary() {}

  public BEnvLicenseSummary(String hostId, String brandId)
  {
    setString(BEnvLicenseSummary.hostId, hostId == null ? "" : hostId, null);
    setString(BEnvLicenseSummary.brandId, brandId == null ? "" : brandId, null);
  }

  /** One summary per host of the licences. */
  public static BEnvLicenseSummary[] make(VendorLicense[] licenses)
  {
    Map<String, BEnvLicenseSummary> byHost = new LinkedHashMap<>();
    for (VendorLicense l : licenses)
    {
      BEnvLicenseSummary s = byHost.get(l.getHostId());
      if (s == null) byHost.put(l.getHostId(), s = new BEnvLicenseSummary(l.getHostId(), l.getBrandId()));
      s.updateVendorInfo(l);
    }
    return byHost.values().toArray(new BEnvLicenseSummary[0]);
  }

  /** The summary of the licence's host holding just that licence. */
  public static BEnvLicenseSummary make(VendorLicense license)
  {
    return make(new VendorLicense[] { license })[0];
  }

  public static BEnvLicenseSummary[] make(LicenseInfo[] infos)
  {
    VendorLicense[] licenses = new VendorLicense[infos.length];
    for (int i = 0; i < infos.length; i++) licenses[i] = infos[i].vendorLicense;
    return make(licenses);
  }

  public String getHostId() { return getString(hostId); }

  /** The host's brand, or null when unknown. */
  public String getBrandId()
  {
    String b = getString(brandId);
    return b.isEmpty() ? null : b;
  }

  /** Records the licence as the host's licence of its vendor. */
  public void updateVendorInfo(VendorLicense license)
  {
    Map<String, String[]> m = entries();
    Version v = license.getVersion();
    m.put(license.getVendor(), new String[] { license.getVendor(), v == null ? "" : v.toString(),
      String.valueOf(license.getGenerated()), String.valueOf(license.getExpiration()) });
    StringBuilder sb = new StringBuilder();
    for (String[] e : m.values()) sb.append(String.join("\t", e)).append('\n');
    setString(vendorLicenses, sb.toString(), null);
  }

  /** The vendors the host holds a licence of. */
  public String[] getVendors() { return entries().keySet().toArray(new String[0]); }

  /** When the host's licence of the vendor was generated, in millis; 0 when it has none. */
  public long getLicenseGenerated(String vendor)
  {
    String[] e = entries().get(vendor);
    return e == null ? 0 : Long.parseLong(e[2]);
  }

  /** The version of the host's Tridium licence, or null when it has none. */
  public Version getTridiumVersion()
  {
    for (String[] e : entries().values())
      if (e[0].equalsIgnoreCase("tridium") && !e[1].isEmpty()) return new Version(e[1]);
    return null;
  }

  private Map<String, String[]> entries()
  {
    Map<String, String[]> m = new LinkedHashMap<>();
    for (String line : getString(vendorLicenses).split("\n"))
    {
      String[] e = line.split("\t", -1);
      if (e.length == 4) m.put(e[0], e);
    }
    return m;
  }

  public String toString()
  {
    List<String> v = new ArrayList<>();
    for (String[] e : entries().values()) v.add(e[0] + (e[1].isEmpty() ? "" : " " + e[1]));
    return getHostId() + " " + v;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvLicenseSummary.class);
}
