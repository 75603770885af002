// Stand-in for the Niagara framework's TextUtil: text helpers.
package javax.baja.nre.util;

public final class TextUtil
{
  private TextUtil() {}
  public static String[] split(String s, char sep) { return javax.baja.util.TextUtil.split(s, sep); }
  public static String toLowerCase(String s) { return s == null ? null : s.toLowerCase(java.util.Locale.ENGLISH); }
}
