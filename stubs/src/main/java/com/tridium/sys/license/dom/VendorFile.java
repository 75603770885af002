// Stand-in for the Niagara framework's licence file model: the XML text of a licence or certificate and its attributes.
package com.tridium.sys.license.dom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import javax.baja.util.Version;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The root element's attributes ("vendor", "version", "generated", "expiration", ...) and the
 * "feature" children (name -> their attributes); the text is kept as it was read, so it is saved unchanged.
 * Dates are "yyyy-MM-dd" (UTC) or "never".
 */
abstract class VendorFile
{
  VendorFile(String source, InputStream in, boolean close, String rootName) throws IOException
  {
    this.source = source;
    try
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) >= 0; ) buf.write(b, 0, n);
      this.text = buf.toByteArray();
    }
    finally
    {
      if (close) in.close();
    }
    Element root;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setExpandEntityReferences(false);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      root = f.newDocumentBuilder().parse(new ByteArrayInputStream(text)).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new IOException("invalid " + rootName + " file " + source + ": " + e.getMessage(), e);
    }
    if (!root.getTagName().equals(rootName)) throw new IOException("not a " + rootName + " file: " + source);
    attrs = attributes(root);
    NodeList kids = root.getElementsByTagName("feature");
    for (int i = 0; i < kids.getLength(); i++)
    {
      Map<String, String> a = attributes((Element)kids.item(i));
      features.put(a.getOrDefault("name", ""), a);
    }
    NodeList sig = root.getElementsByTagName("signature");
    signature = sig.getLength() > 0 ? sig.item(0).getTextContent().trim() : "";
    vendor = required("vendor");
    generated = parseDate(required("generated"), "generated");
    expiration = parseDate(attrs.getOrDefault("expiration", "never"), "expiration");
  }

  private static Map<String, String> attributes(Element e)
  {
    Map<String, String> m = new LinkedHashMap<>();
    NamedNodeMap nm = e.getAttributes();
    for (int i = 0; i < nm.getLength(); i++) m.put(nm.item(i).getNodeName(), nm.item(i).getNodeValue());
    return m;
  }

  String required(String name) throws IOException
  {
    String v = attrs.get(name);
    if (v == null || v.trim().isEmpty()) throw new IOException(source + ": missing attribute " + name);
    return v.trim();
  }

  /** Millis of a "yyyy-MM-dd" date; 0 for "never". */
  static long parseDate(String s, String what) throws IOException
  {
    if (s.trim().equalsIgnoreCase("never")) return 0;
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    f.setLenient(false);
    try { return f.parse(s.trim()).getTime(); }
    catch (ParseException e) { throw new IOException("bad " + what + " date: " + s); }
  }

  public String getVendor() { return vendor; }

  /** The version the file states, or null. */
  public Version getVersion()
  {
    String v = attrs.get("version");
    return v == null ? null : new Version(v.trim());
  }

  /** When the file was generated, in millis. */
  public long getGenerated() { return generated; }

  /** When it expires, in millis; 0 when it never does. */
  public long getExpiration() { return expiration; }

  /** The text of the file's "signature" element, or "" when it has none. */
  public String getSignature() { return signature; }

  /** Writes the file's text as it was read, leaving the stream open. */
  public void save(OutputStream out) throws IOException { save(out, false); }

  /** Writes the file's text as it was read. */
  public void save(OutputStream out, boolean close) throws IOException
  {
    try { out.write(text); out.flush(); }
    finally { if (close) out.close(); }
  }

  final String source;
  final byte[] text;
  final Map<String, String> attrs;
  final Map<String, Map<String, String>> features = new LinkedHashMap<>();
  final String signature;
  final String vendor;
  final long generated;
  final long expiration;
}
