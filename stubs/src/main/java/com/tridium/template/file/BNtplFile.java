// Stand-in for the Niagara framework's BNtplFile: a template file (.ntpl) with its title, vendor, uid, version and
// the component tree it holds.
//
// Format (the stand-in's own): a zip with two entries,
//   "manifest.properties": title=, vendor=, uid=, version= (dotted numbers), modules= (comma list of "module" or
//                          "module=version" the template's types need; may be empty)
//   "template.bog":        the template's root component tree, written by javax.baja.io.ValueDocEncoder.
package com.tridium.template.file;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNtplFile extends BDataFile
{
  public static final Type TYPE = Sys.loadType(BNtplFile.class);
  public Type getType() { return TYPE; }

  public BNtplFile(BIFileStore store) { super(store); }
  public BNtplFile() {}

  public String getTitle() { return manifest().getProperty("title", ""); }
  public String getVendor() { return manifest().getProperty("vendor", ""); }
  public String getUid() { return manifest().getProperty("uid", ""); }
  public String getVersion() { return manifest().getProperty("version", "0"); }

  /** Modules the template's types need: name to minimum version ("0" when the manifest names none). */
  public Map<String, String> getModules()
  {
    Map<String, String> m = new LinkedHashMap<>();
    for (String s : manifest().getProperty("modules", "").split(","))
    {
      s = s.trim();
      if (s.isEmpty()) continue;
      int eq = s.indexOf('=');
      m.put(eq < 0 ? s : s.substring(0, eq).trim(), eq < 0 ? "0" : s.substring(eq + 1).trim());
    }
    return m;
  }

  /**
   * Decodes a new copy of the template's component tree, its root marked with the template's title, vendor, uid
   * and version in the hidden, read-only slot "templateInfo".
   */
  public BComponent makeInstance()
    throws Exception
  {
    try (ZipInputStream zin = new ZipInputStream(getInputStream()))
    {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; )
      {
        if (!e.getName().equals("template.bog")) continue;
        BComponent root = (BComponent)new ValueDocDecoder(zin).decodeDocument();
        root.add("templateInfo", makeTemplateInfo(), Flags.HIDDEN | Flags.READONLY);
        return root;
      }
    }
    throw new java.io.IOException("no template.bog in " + getFileName());
  }

  /** The facets marking a deployed instance of this template (version as given). */
  private BFacets makeTemplateInfo()
  {
    return BFacets.make(new String[] { "title", "vendor", "uid", "version" },
      new BIDataValue[] { BString.make(getTitle()), BString.make(getVendor()), BString.make(getUid()),
                          BString.make(getVersion()) });
  }

  private Properties manifest()
  {
    Properties p = new Properties();
    try (ZipInputStream zin = new ZipInputStream(getInputStream()))
    {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; )
        if (e.getName().equals("manifest.properties")) { p.load(zin); break; }
    }
    catch (Exception e)
    {
      // not a readable template: empty manifest
    }
    return p;
  }
}
