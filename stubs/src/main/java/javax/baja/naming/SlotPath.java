// Stand-in for the Niagara framework's SlotPath: a "slot:/a/b" path and the escaping of slot names.
package javax.baja.naming;

import java.nio.charset.StandardCharsets;

public class SlotPath implements OrdQuery
{
  public SlotPath(String body)
  {
    this.body = body.startsWith("slot:") ? body.substring(5) : body;
  }

  /**
   * The scheme argument is ignored and getScheme always answers slot in this stub; the real
   * SlotPath keeps the scheme it is given.
   */
  public SlotPath(String scheme, String body) { this(body); }

  public String getScheme() { return "slot"; }
  public String getBody() { return body; }
  public String[] getNames()
  {
    String b = body.startsWith("/") ? body.substring(1) : body;
    return b.isEmpty() ? new String[0] : b.split("/");
  }
  public String toString() { return "slot:" + body; }

  public static String escape(String s)
  {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8))
    {
      int c = b & 0xff;
      if (Character.isLetterOrDigit(c) && c < 128 || c == '_') sb.append((char)c);
      else sb.append('$').append(String.format("%02x", c));
    }
    return sb.toString();
  }

  public static String unescape(String s)
  {
    if (s == null || s.indexOf('$') < 0) return s;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 2 < s.length() + 0 && i + 2 <= s.length() - 1)
      {
        out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else out.write(c);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private final String body;
}
