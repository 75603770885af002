// Stand-in for the Niagara framework's BVersion: a part's version, an optional vendor and a dotted version number, parsed and compared.
package com.tridium.install;

import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * Encoded as "vendor version" ("Tridium 4.10.1.36") or just "version" ("4.10"). Versions compare segment by
 * segment, numbers by value, other segments by text; a missing segment counts as 0.
 */
public final class BVersion
  extends BSimple
{
  public static final BVersion ZERO = new BVersion("0");
  public static final BVersion DEFAULT = ZERO;

  public BVersion(String s)
  {
    String t = s == null ? "" : s.trim();
    int sp = t.lastIndexOf(' ');
    this.vendor = sp < 0 ? "" : t.substring(0, sp).trim();
    this.version = sp < 0 ? t : t.substring(sp + 1);
  }

  public String getVendor() { return vendor; }

  public String getVendorVersionString() { return version; }

  public Version getVendorVersion() { return new Version(version); }

  public boolean isNull() { return version.isEmpty(); }

  /**
   * Checks the required version against this (the current one): 1 = the required one is older, 2 = the same,
   * 4 = newer, 8 = another vendor, 16 = one of the two has no version.
   */
  public int checkVersionRequirement(BVersion required)
  {
    if (isNull() || required == null || required.isNull()) return 16;
    if (!vendor.isEmpty() && !required.vendor.isEmpty() && !vendor.equalsIgnoreCase(required.vendor)) return 8;
    int c = compare(required.version, version);
    return c < 0 ? 1 : c == 0 ? 2 : 4;
  }

  public int compareTo(BVersion o) { return compare(version, o.version); }

  static int compare(String a, String b)
  {
    List<String> x = segments(a), y = segments(b);
    for (int i = 0; i < Math.max(x.size(), y.size()); i++)
    {
      String p = i < x.size() ? x.get(i) : "0", q = i < y.size() ? y.get(i) : "0";
      int c;
      try { c = Long.compare(Long.parseLong(p), Long.parseLong(q)); }
      catch (NumberFormatException e) { c = p.compareTo(q); }
      if (c != 0) return c;
    }
    return 0;
  }

  private static List<String> segments(String v)
  {
    List<String> list = new ArrayList<>();
    for (String s : v.split("[.\\-_]")) if (!s.isEmpty()) list.add(s);
    return list;
  }

  public String encodeToString() { return vendor.isEmpty() ? version : vendor + " " + version; }

  public BObject decodeFromString(String s) { return new BVersion(s); }

  public String toString(Context cx) { return encodeToString(); }

  public String toString() { return encodeToString(); }

  public boolean equals(Object o)
  {
    return o instanceof BVersion && ((BVersion)o).vendor.equalsIgnoreCase(vendor) && compare(((BVersion)o).version, version) == 0;
  }

  public int hashCode() { return vendor.toLowerCase().hashCode() * 31 + segments(version).toString().replaceAll("(, 0)+]$", "]").hashCode(); }

  private final String vendor;
  private final String version;

  public static final Type TYPE = Sys.loadType(BVersion.class);
  public Type getType() { return TYPE; }
}
