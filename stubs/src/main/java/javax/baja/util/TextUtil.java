// Stand-in for the Niagara framework's TextUtil: text helpers.
package javax.baja.util;

public final class TextUtil
{
  private TextUtil() {}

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
