// Stand-in for the Niagara framework's IPAddressUtil: address syntax checks.
package com.tridium.nre.util;

public final class IPAddressUtil
{
  private IPAddressUtil() {}
  public static boolean isNumericAddr(String s) { return s != null && (s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (s.contains(":") && s.matches("[0-9a-fA-F:.]+"))); }
  public static boolean isHostname(String s) { return s != null && s.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*"); }
}
