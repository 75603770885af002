// Stand-in for the Niagara framework's XParser: parses an XML stream into XElems.
package javax.baja.xml;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XParser
{
  public static XParser make(InputStream in) { return new XParser(in); }

  private XParser(InputStream in) { this.in = in; }

  public XElem parse() throws Exception
  {
    try { return convert(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()); }
    finally { in.close(); }
  }

  private static XElem convert(Element e)
  {
    XElem x = new XElem(e.getTagName());
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) x.attrs.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    NodeList kids = e.getChildNodes();
    for (int i = 0; i < kids.getLength(); i++)
    {
      Node n = kids.item(i);
      if (n instanceof Element) x.children.add(convert((Element)n));
      else if (n.getNodeType() == Node.TEXT_NODE) x.text.append(n.getNodeValue());
    }
    return x;
  }

  private final InputStream in;
}
