// Stand-in for the Niagara framework's BDistribution: a .dist, a zip of files for the host's niagara home (paths in the
// zip relative to "!"), named by its manifest (see BInstallable); it may install a part (Dist-Part) and carry the
// encoding its files were made with (Dist-Encoding).
package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDistribution
  extends BInstallable
{
  public static final Property distName = newProperty(0, "", null);
  public static final Property distVersion = newProperty(0, BVersion.ZERO, null);
  public static final Property distDepends = newProperty(0, "", null);
  /** The PBEEncodingInfo encoding from the manifest, "" when the dist's files are not encoded. */
  public static final Property distEncoding = newProperty(0, "", null);

  public static final Type TYPE = Sys.loadType(BDistribution.class);
  public Type getType() { return TYPE; }

  public String getInstallableName()
  {
    return getString(distName).isEmpty() ? super.getInstallableName() : getString(distName);
  }

  public BVersion getVersion() { return getPart() != null ? getPart().getVersion() : (BVersion)get(distVersion); }

  public BDependency[] getDependencies() { return BDependency.parseList(getString(distDepends)); }

  void readManifest(Attributes a, String fileBase)
  {
    setString(distName, value(a, "Dist-Name", fileBase), null);
    set(distVersion, new BVersion(version(a, "Dist")), null);
    setString(distDepends, BDependency.encodeList(BDependency.parseList(a.getValue("Dist-Depends"))), null);
    setString(distEncoding, value(a, "Dist-Encoding", ""), null);
    String part = value(a, "Dist-Part", "");
    if (!part.isEmpty())
    {
      int colon = part.indexOf(':');
      BPart p = (BPart)BPart.typeOf(colon < 0 ? "" : part.substring(0, colon)).getInstance();
      p.setPartName(part.substring(colon + 1));
      p.setVersion((BVersion)get(distVersion));
      p.setDependencies(getDependencies());
      if (getProperty("part") == null) add("part", p); else set("part", p);
    }
  }

  public Manifest getManifest() { return new Manifest(); }

  /** What the dist's manifest says beyond its name. */
  public class Manifest
  {
    public PBEEncodingInfo getPBEEncodingInfo()
    {
      String enc = getString(distEncoding);
      return enc.isEmpty() ? null : PBEEncodingInfo.decode(enc);
    }
  }

  /**
   * 2 (stop stations) when the dist writes station files; 1 (stop every app) and 0x10000 (reboot) when it installs
   * a runtime (NRE) part; 0x20000 (OS update) when it installs an OS image.
   */
  public long getProcessingFlags(BDaemonPlatform platform, DaemonSessionTaskListener listener)
  {
    long flags = getPart() instanceof BNrePart ? 0x10001L : getPart() instanceof BOsPart ? 0x20001L : 0L;
    try
    {
      for (String path : entries(getLocalInstallableFile()).keySet())
        if (path.startsWith("stations/")) flags |= 2L;
    }
    catch (Exception ignore) {}
    return flags;
  }

  /** Each file of the dist, to "!" + its path in the zip. */
  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform platform, StoreCache storeCache,
    ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    List<FileTransferMessageElement> list = new ArrayList<>();
    for (Map.Entry<String, byte[]> e : entries(file()).entrySet())
      list.add(new ByteArrayFileTransferElement("!" + e.getKey(), e.getValue(), platform.getDaemonSession().getFileSpace()));
    return list.toArray(new FileTransferMessageElement[0]);
  }

  /** True when some file of the dist is missing on the host or differs from the host's. */
  public boolean hasFileUpdates(BDaemonPlatform platform, StoreCache storeCache, ICancelHint hint,
    DaemonSessionTaskListener listener) throws Exception
  {
    for (Map.Entry<String, byte[]> e : entries(file()).entrySet())
    {
      if (hint != null && hint.isCanceled()) throw new ICancelHint.CanceledException();
      BIFile hostFile = platform.getDaemonSession().getFileSpace().findFile(new FilePath("!" + e.getKey()));
      if (hostFile == null) return true;
      try (InputStream in = hostFile.getInputStream())
      {
        if (!Arrays.equals(readAll(in), e.getValue())) return true;
      }
    }
    return false;
  }

  private BIFile file() throws Exception
  {
    BIFile f = getLocalInstallableFile();
    if (f == null) throw new java.io.IOException("dist file not found: " + getInstallableFileOrd());
    return f;
  }
}
