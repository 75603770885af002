// Stand-in for the Niagara framework's ValueDocDecoder: reads back what ValueDocEncoder wrote, plain or zipped.
package javax.baja.io;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;
import javax.baja.file.BIFile;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class ValueDocDecoder
{
  public ValueDocDecoder(BIFile file) throws java.io.IOException { this(file.getInputStream()); }

  public ValueDocDecoder(InputStream in) { this.in = new BufferedInputStream(in); }

  public BValue decodeDocument() throws Exception
  {
    in.mark(4);
    boolean zipped = in.read() == 'P' && in.read() == 'K';
    in.reset();
    InputStream src = in;
    if (zipped)
    {
      ZipInputStream zin = new ZipInputStream(in);
      zin.getNextEntry();
      src = zin;
    }
    XElem root = XParser.make(src).parse();
    return decode(root.elem("p"));
  }

  private static BValue decode(XElem e) throws Exception
  {
    BValue v = (BValue)Sys.getType(e.get("t")).getInstance();
    if (v instanceof BSimple) return (BValue)((BSimple)v).decodeFromString(e.get("v"));
    BComplex c = (BComplex)v;
    for (XElem k : e.elems())
    {
      BValue kv = decode(k);
      Property p = c.getProperty(k.get("n"));
      if (p != null && p.isFrozen()) c.set(p, kv);
      else if (c instanceof BComponent) ((BComponent)c).add(k.get("n"), kv, Integer.parseInt(k.get("d", "0")));
    }
    return v;
  }

  public void close() throws java.io.IOException { in.close(); }

  private final BufferedInputStream in;
}
