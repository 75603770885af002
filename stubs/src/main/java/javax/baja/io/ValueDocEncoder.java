// Stand-in for the Niagara framework's ValueDocEncoder: writes a value tree as a bog XML document (zipped on request).
package javax.baja.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;

public class ValueDocEncoder
{
  public ValueDocEncoder(OutputStream out) { this.out = out; }

  public void setEncodeTransients(boolean b) { transients = b; }
  public void setZipped(boolean b) { zipped = b; }

  public void encodeDocument(BValue v) throws IOException
  {
    OutputStream target = out;
    if (zipped)
    {
      zip = new ZipOutputStream(out);
      zip.putNextEntry(new ZipEntry("file.xml"));
      target = zip;
    }
    w = new OutputStreamWriter(target, StandardCharsets.UTF_8);
    w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bajaObjectGraph version=\"4.0\">\n");
    encode("value", v, false, 0);
    w.write("</bajaObjectGraph>\n");
    w.flush();
  }

  private void encode(String name, BValue v, boolean dynamic, int flags) throws IOException
  {
    w.write("<p n=\"" + esc(name) + "\" t=\"" + v.getType() + "\"" + (dynamic ? " d=\"" + flags + "\"" : ""));
    if (v instanceof BSimple)
    {
      w.write(" v=\"" + esc(((BSimple)v).encodeToString()) + "\"/>\n");
      return;
    }
    w.write(">\n");
    BComplex c = (BComplex)v;
    for (Property p : c.getPropertiesArray())
    {
      if ((c.getFlags(p) & Flags.TRANSIENT) != 0 && !transients) continue;
      BValue pv = c.get(p);
      if (pv != null) encode(p.getName(), pv, p.isDynamic(), c.getFlags(p));
    }
    w.write("</p>\n");
  }

  static String esc(String s)
  {
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "&#10;");
  }

  public void close() throws IOException
  {
    if (w != null) w.flush();
    if (zip != null) zip.finish();
  }

  private final OutputStream out;
  private Writer w;
  private ZipOutputStream zip;
  private boolean transients;
  private boolean zipped;
}
