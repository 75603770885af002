// Stand-in for the Niagara framework's BFormat: a text pattern whose %path% and %lexicon(module:key)% parts are filled in
// from an object.
package javax.baja.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat extends BSimple
{
  public static final BFormat DEFAULT = new BFormat("");

  public static BFormat make(String pattern) { return new BFormat(pattern); }

  /** Encodes a value's text so that it stands for itself in a pattern. */
  public static String getEncodedPattern(Object value) { return String.valueOf(value).replace("%", "%%"); }

  private BFormat(String pattern) { this.pattern = pattern; }

  public String format(Object base) { return format(base, null); }

  public String format(Object base, Context cx)
  {
    StringBuffer sb = new StringBuffer();
    Matcher m = FIELD.matcher(pattern);
    while (m.find())
    {
      String f = m.group(1);
      String v;
      if (f.isEmpty()) v = "%";
      else if (f.startsWith("lexicon(") && f.endsWith(")"))
      {
        String spec = f.substring(8, f.length() - 1);
        int colon = spec.indexOf(':');
        v = Lexicon.make(spec.substring(0, colon)).getText(spec.substring(colon + 1));
      }
      else v = resolve(base, f, cx);
      m.appendReplacement(sb, Matcher.quoteReplacement(v));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String resolve(Object base, String path, Context cx)
  {
    Object cur = base;
    for (String n : path.split("\\."))
    {
      if (!(cur instanceof BComplex)) return "";
      BComplex c = (BComplex)cur;
      if (n.equals("parent")) cur = c.getParent();
      else if (n.equals("displayName")) cur = c.getDisplayName(cx);
      else if (n.equals("name")) cur = c.getName();
      else cur = c.get(n);
    }
    return cur == null ? "" : cur.toString();
  }

  public String toString() { return pattern; }
  public String encodeToString() { return pattern; }
  public BObject decodeFromString(String s) { return make(s); }
  public boolean equals(Object o) { return o instanceof BFormat && ((BFormat)o).pattern.equals(pattern); }
  public int hashCode() { return pattern.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormat.class);

  private static final Pattern FIELD = Pattern.compile("%([^%]*)%");
  private final String pattern;
}
