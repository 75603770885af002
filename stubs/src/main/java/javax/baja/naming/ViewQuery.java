// Stand-in for the Niagara framework's ViewQuery: the "view:" part of an ord: a view type and its ?name=value;name=value parameters.
package javax.baja.naming;

import java.util.LinkedHashMap;
import java.util.Map;

public class ViewQuery implements OrdQuery
{
  public ViewQuery(String body)
  {
    this.body = body;
    int q = body.indexOf('?');
    viewId = q < 0 ? body : body.substring(0, q);
    if (q >= 0)
      for (String p : body.substring(q + 1).split(";"))
      {
        if (p.isEmpty()) continue;
        int eq = p.indexOf('=');
        params.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? "" : p.substring(eq + 1));
      }
  }
  public String getScheme() { return "view"; }
  public String getBody() { return body; }
  public String getParameter(String name, String def) { return params.getOrDefault(name, def); }
  public String toString() { return "view:" + body; }
  private final String body;
  private final String viewId;
  private final Map<String, String> params = new LinkedHashMap<>();
}
