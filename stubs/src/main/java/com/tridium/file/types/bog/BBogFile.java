// Stand-in for the Niagara framework's BBogFile: the file type of a ".bog" file (a Baja object graph, plain or zipped
// XML), which tells whether its secrets were encoded with a passphrase.
package com.tridium.file.types.bog;

import com.tridium.nre.security.PBEEncodingInfo;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;
import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class BBogFile
  extends BDataFile
{
  public BBogFile(BIFileStore store)
  {
    super(store);
  }

  /** The file type's own instance, over no file. */
  public BBogFile() {}

  /**
   * The passphrase encoding of the graph: the "reversibleEncodingValidator" attribute of its root
   * "bajaObjectGraph" element (as PBEEncodingInfo.encode() writes it), or null when the graph has none.
   */
  public PBEEncodingInfo getPBEEncodingInfo() throws IOException
  {
    try (InputStream raw = new BufferedInputStream(getInputStream()))
    {
      InputStream in = raw;
      raw.mark(4);
      boolean zipped = raw.read() == 'P' && raw.read() == 'K';
      raw.reset();
      if (zipped)
      {
        ZipInputStream zip = new ZipInputStream(raw);
        if (zip.getNextEntry() == null) throw new IOException("empty bog file " + getFilePath().getBody());
        in = zip;
      }
      XMLInputFactory f = XMLInputFactory.newInstance();
      f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader r = f.createXMLStreamReader(in);
      while (r.hasNext() && r.next() != XMLStreamReader.START_ELEMENT) { }
      if (!r.isStartElement() || !r.getLocalName().equals("bajaObjectGraph"))
        throw new IOException("not a bog file: " + getFilePath().getBody());
      String v = r.getAttributeValue(null, "reversibleEncodingValidator");
      return v == null || v.isEmpty() ? null : PBEEncodingInfo.decode(v);
    }
    catch (XMLStreamException e)
    {
      throw new IOException("invalid bog file " + getFilePath().getBody() + ": " + e.getMessage(), e);
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBogFile.class);
}
