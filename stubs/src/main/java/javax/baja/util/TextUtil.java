// Stand-in for the Niagara framework's TextUtil: text helpers.
package javax.baja.util;

public final class TextUtil
{
  private TextUtil() {}

  public static String[] split(String s, char sep)
  {
    java.util.List<String> l = new java.util.ArrayList<>();
    int start = 0;
    for (int i = s.indexOf(sep); i >= 0; start = i + 1, i = s.indexOf(sep, start)) l.add(s.substring(start, i));
    l.add(s.substring(start));
    return l.toArray(new String[0]);
  }

  public static String toLowerCase(String s) { return s == null ? null : s.toLowerCase(java.util.Locale.ENGLISH); }

  public static String replace(String s, String from, String to) { return s.replace(from, to); }

  /** "deviceRebootTimeout" -> "Device Reboot Timeout". */
  public static String toFriendly(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (i == 0) sb.append(Character.toUpperCase(c));
      else if (Character.isUpperCase(c) && !Character.isUpperCase(s.charAt(i - 1))) sb.append(' ').append(c);
      else sb.append(c);
    }
    return sb.toString();
  }
}
