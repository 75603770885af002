// Stand-in for the Niagara framework's BInstallable: a file the install framework can put on a host (a module jar, a .dist,
// a plain file, licences), with the name, vendor, version and dependencies read from the file itself.
package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Module jars (".jar", {@link BModuleInstallable}) and distributions (".dist", {@link BDistribution}) are zip files whose
 * META-INF/MANIFEST.MF names them: Module-Name / Dist-Name, Module-Vendor / Dist-Vendor, Module-Version / Dist-Version,
 * Module-Depends / Dist-Depends ("name=version, nre:nre-core=4.10, ..."), optional Release-Date (yyyy-MM-dd; none =
 * unreleased), Module-Build-Time (yyyy-MM-dd'T'HH:mm:ss), Dist-Part ("nre:nre-core": the part a dist installs) and
 * Dist-Encoding (a PBEEncodingInfo encoding). Without a manifest the name is the file name without extension and
 * trailing "-version", the version 0. The installable's part (name, version, dependencies) is its dynamic slot "part".
 */
public abstract class BInstallable
  extends BComponent
{
  public static final Property installableFileOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getInstallableFileOrd() { return (BOrd)get(installableFileOrd); }
  public void setInstallableFileOrd(BOrd v) { set(installableFileOrd, v, null); }

  public static final Property installableFileName = newProperty(0, "", null);
  public String getInstallableFileName() { return getString(installableFileName); }

  /** Release date "yyyy-MM-dd" from the manifest, "" when unreleased. */
  public static final Property releaseDate = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BInstallable.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Making
////////////////////////////////////////////////////////////////

  /** Reads a .jar or .dist file; null for any other file. */
  public static BInstallable make(BIFile file)
  {
    BInstallable inst = makeRemote(file);
    if (inst == null) return null;
    try { inst.read(file); }
    catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    return inst;
  }

  /** An installable for the file, read later (makeLocalInstance) where the file is reachable; null if not a .jar/.dist. */
  public static BInstallable makeRemote(BIFile file)
  {
    String ext = file.getExtension() == null ? "" : file.getExtension().toLowerCase();
    BInstallable inst = ext.equals("jar") ? new BModuleInstallable() : ext.equals("dist") ? new BDistribution() : null;
    if (inst == null) return null;
    inst.setInstallableFileOrd(file.getOrdInSession());
    inst.setString(installableFileName, file.getFileName(), null);
    return inst;
  }

  /** This installable read from its file; null when the file cannot be found. */
  public BInstallable makeLocalInstance()
  {
    try
    {
      BIFile file = getLocalInstallableFile();
      return file == null ? null : make(file);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public BIFile getLocalInstallableFile()
  {
    try { return getInstallableFileOrd().isNull() ? null : (BIFile)getInstallableFileOrd().get(); }
    catch (Exception e) { return null; }
  }

////////////////////////////////////////////////////////////////
// What it is
////////////////////////////////////////////////////////////////

  /** The part this installs, null when it installs no part (plain files, licences, backups without Dist-Part). */
  public BPart getPart()
  {
    Property p = getProperty("part");
    return p == null ? null : (BPart)get(p);
  }

  public String getInstallableName()
  {
    Property p = getProperty("installableName");
    if (p != null) return getString(p);
    BPart part = getPart();
    return part != null ? part.getPartName() : baseName(getInstallableFileName());
  }

  public BVersion getVersion()
  {
    BPart part = getPart();
    return part != null ? part.getVersion() : BVersion.ZERO;
  }

  public BDependency[] getDependencies()
  {
    BPart part = getPart();
    return part != null ? part.getDependencies() : new BDependency[0];
  }

  /** The dependencies of this installable (parts it needs on the host). */
  public BDependency[] getAllDependencies() { return getDependencies(); }

  public Optional<Long> getReleaseDate()
  {
    String s = getString(releaseDate);
    if (s.isEmpty()) return Optional.empty();
    try { return Optional.of(new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime()); }
    catch (Exception e) { return Optional.empty(); }
  }

  public String getReleaseDateString() { return getString(releaseDate); }

////////////////////////////////////////////////////////////////
// Installing
////////////////////////////////////////////////////////////////

  /** Processing flags (see InstallScenario) this installable needs on the platform. */
  public long getProcessingFlags(BDaemonPlatform platform, DaemonSessionTaskListener listener)
  {
    return 0L;
  }

  /** The files to write on the host, with their host paths ("!x" = niagara home). */
  public abstract FileTransferMessageElement[] getTransferElements(BDaemonPlatform platform, StoreCache storeCache,
    ICancelHint hint, DaemonSessionTaskListener listener) throws Exception;

  /** Releases what the install held. */
  public void close() throws Exception
  {
  }

  public BIcon getIcon() { return BIcon.std("module.png"); }

  public String toString(Context cx) { return getInstallableName() + " " + getVersion().encodeToString(); }

////////////////////////////////////////////////////////////////
// File contents
////////////////////////////////////////////////////////////////

  /** Reads the manifest of the file and fills this installable from it. */
  void read(BIFile file) throws IOException
  {
    Manifest mf = null;
    try (ZipInputStream in = new ZipInputStream(file.getInputStream()))
    {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
        if (e.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) { mf = new Manifest(in); break; }
    }
    Attributes a = mf == null ? new Attributes() : mf.getMainAttributes();
    setString(releaseDate, value(a, "Release-Date", ""), null);
    readManifest(a, baseName(file.getFileName()));
  }

  /** Fills the installable from the manifest's main attributes (fileBase: the name when the manifest has none). */
  void readManifest(Attributes a, String fileBase)
  {
  }

  static String value(Attributes a, String key, String def)
  {
    String v = a.getValue(key);
    return v == null || v.trim().isEmpty() ? def : v.trim();
  }

  static String version(Attributes a, String prefix)
  {
    String vendor = value(a, prefix + "-Vendor", "");
    String version = value(a, prefix + "-Version", "0");
    return vendor.isEmpty() ? version : vendor + " " + version;
  }

  /** The file's entries other than META-INF, by path; the whole file under its own name for a non-zip read. */
  static Map<String, byte[]> entries(BIFile file) throws IOException
  {
    Map<String, byte[]> map = new LinkedHashMap<>();
    try (ZipInputStream in = new ZipInputStream(file.getInputStream()))
    {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
        if (!e.isDirectory() && !e.getName().toUpperCase().startsWith("META-INF/")) map.put(e.getName(), readAll(in));
    }
    return map;
  }

  static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /** The installable's file, read whole; an IOException when it cannot be reached. */
  byte[] readFile() throws IOException
  {
    BIFile file = getLocalInstallableFile();
    if (file == null) throw new IOException("installable file not found: " + getInstallableFileOrd());
    try (InputStream in = file.getInputStream()) { return readAll(in); }
  }

  static String baseName(String fileName)
  {
    String s = fileName == null ? "" : fileName;
    int dot = s.lastIndexOf('.');
    if (dot > 0) s = s.substring(0, dot);
    return s.replaceFirst("-\\d+(\\.\\d+)*$", "");
  }

////////////////////////////////////////////////////////////////
// For the software views
////////////////////////////////////////////////////////////////

  public com.tridium.install.PartSpec getPartSpec() { return getPart() == null ? null : getPart().getPartSpec(); }
  /** False when the file looked installable but named no part (a module jar without its manifest). */
  public boolean getIsValid() { return getPart() == null || !getPart().isNull(); }
  /** True for the files an installable is made of (.jar, .dist). */
  public static boolean isInstallableFile(BIFile file) { return makeRemote(file) != null; }
  public long getInstallableFileSize() { BIFile f = getLocalInstallableFile(); return f == null ? -1 : f.getSize(); }
  /** The dependencies on platform parts (not modules) that the platform does not meet. */
  public java.util.List<BDependency> getUnmetPlatformDependencies(BDaemonPlatform platform)
  {
    java.util.List<BDependency> l = new java.util.ArrayList<>();
    for (BDependency d : getAllDependencies())
      if (d.getPartType() != com.tridium.install.part.BModulePart.TYPE && !platform.meets(d)) l.add(d);
    return l;
  }
}
