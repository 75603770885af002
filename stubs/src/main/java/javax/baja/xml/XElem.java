// Stand-in for the Niagara framework's XElem: an XML element with attributes, children and text.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XElem
{
  public XElem(String name) { this.name = name; }

  public String name() { return name; }
  /**
   * A missing attribute gives null in this stub, unlike Niagara's XElem, which throws an
   * XException.
   */
  public String get(String attr) { return attrs.get(attr); }
  public String get(String attr, String def) { return attrs.getOrDefault(attr, def); }
  public XElem[] elems() { return children.toArray(new XElem[0]); }
  public XElem elem(String name)
  {
    for (XElem e : children) if (e.name.equals(name)) return e;
    return null;
  }
  public String text() { return text.toString(); }

  public final Map<String, String> attrs = new LinkedHashMap<>();
  public final List<XElem> children = new ArrayList<>();
  final StringBuilder text = new StringBuilder();
  private final String name;
}
