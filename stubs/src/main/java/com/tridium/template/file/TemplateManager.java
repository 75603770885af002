// Stand-in for the Niagara framework's TemplateManager: finds templates (.ntpl files) in a template cache directory,
// by the template's uid and vendor (a template keeps its uid from version to version; the newest version is returned).
package com.tridium.template.file;

import com.tridium.install.BVersion;

import java.io.File;
import java.io.IOException;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdScheme;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class TemplateManager
{
  /** What the cache knows of one template file. */
  public static class TemplateInfo
  {
    TemplateInfo(BNtplFile file) { this.file = file; }

    public String getName() { return file.getTitle(); }
    public String getUid() { return file.getUid(); }
    public String getVersion() { return file.getVersion(); }
    public BOrd getNtpFileOrd() { return file.getOrdInSession(); }
    public BNtplFile getNtplFile() { return file; }

    private final BNtplFile file;
  }

  /**
   * Returns the newest template in the cache with the given uid and vendor, or null when there is none
   * (or no cache directory).
   */
  public TemplateInfo getTemplate(String uid, String vendor)
  {
    BDirectory dir = getTemplateDir();
    if (dir == null) return null;
    BNtplFile best = null;
    BIFile[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      if (!(files[i] instanceof BNtplFile)) continue;
      BNtplFile f = (BNtplFile)files[i];
      if (!f.getUid().equals(uid) || !f.getVendor().equals(vendor)) continue;
      if (best == null || new BVersion(f.getVersion()).compareTo(new BVersion(best.getVersion())) > 0) best = f;
    }
    return best == null ? null : new TemplateInfo(best);
  }

  /** The template cache directory: file:^templateCache of this VM's station, or null when it does not exist. */
  protected BDirectory getTemplateDir()
  {
    if (templateDir == null)
    {
      try { templateDir = (BDirectory)BOrd.make("file:^templateCache").get(); }
      catch (Exception e) { templateDir = null; }
    }
    return templateDir;
  }

  /**
   * The template cache folder ("^templateCache", made when missing) of the station that holds base, or is reached
   * through it: this VM's station's in BFileSystem, an in-process remote station's in its own home folder.
   */
  public static BDirectory getStationCache(BObject base)
    throws IOException
  {
    BStation station = OrdScheme.stationOf(base);
    if (station == Sys.getStation()) return BFileSystem.INSTANCE.makeDir(CACHE);
    return new StationFiles(station.getStationHome()).makeDir(CACHE);
  }

  /** The files of a station home: "^a" and "a" are home/a. */
  private static final class StationFiles extends BFileSpace
  {
    StationFiles(File home) { super("file", null); this.home = home; }

    protected File toLocalFile(FilePath path) throws IOException
    {
      File f = home;
      for (int i = 0; i < path.depth(); i++)
      {
        if (path.nameAt(i).equals("..")) throw new IOException("path leaves the station home: " + path.getBody());
        f = new File(f, path.nameAt(i));
      }
      return f;
    }

    public Type getType() { return BFileSpace.TYPE; }

    private final File home;
  }

  private static final FilePath CACHE = new FilePath("^templateCache");

  protected BDirectory templateDir;
}
