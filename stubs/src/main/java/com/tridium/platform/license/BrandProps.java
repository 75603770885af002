// Stand-in for the Niagara framework's BrandProps: the brand's settings, read from "!etc/brand.properties" of a file space.
package com.tridium.platform.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;

public class BrandProps
{
  /** Reads the brand properties of the space; a space without the file has none. */
  public BrandProps(BFileSpace space)
  {
    try
    {
      BIFile f = space.findFile(new FilePath("!etc/brand.properties"));
      if (f != null) try (InputStream in = f.getInputStream()) { props.load(in); }
    }
    catch (IOException e)
    {
      throw new IllegalStateException("cannot read the brand properties of " + space + ": " + e.getMessage(), e);
    }
  }

  /** The boolean setting, or def when it is not set. */
  public boolean get(String key, boolean def)
  {
    String v = props.getProperty(key);
    return v == null ? def : Boolean.parseBoolean(v.trim());
  }

  private final Properties props = new Properties();
}
