// Stand-in for the Niagara framework's PatternFilter: matches text against a pattern with * and ? wildcards.
package javax.baja.util;

import java.util.regex.Pattern;

public class PatternFilter implements IFilter
{
  public PatternFilter(String pattern)
  {
    StringBuilder sb = new StringBuilder();
    for (char c : pattern.toCharArray()) sb.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
    regex = Pattern.compile(sb.toString());
  }
  /** The patterns of a comma separated list. */
  public static PatternFilter[] parseList(String list)
  {
    java.util.List<PatternFilter> l = new java.util.ArrayList<>();
    for (String p : list.split(",")) if (!p.trim().isEmpty()) l.add(new PatternFilter(p.trim()));
    return l.toArray(new PatternFilter[0]);
  }
  public boolean accept(Object o) { return o != null && regex.matcher(o.toString()).matches(); }
  private final Pattern regex;
}
