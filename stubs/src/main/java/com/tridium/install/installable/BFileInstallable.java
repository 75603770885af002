// Stand-in for the Niagara framework's BFileInstallable: one file copied to a folder of the host (no part, no dependencies).
package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileInstallable
  extends BInstallable
{
  /** The host folder the file goes to, a file path body such as "!stations/demo" or "!etc". */
  public static final Property destinationDir = newProperty(0, "!", null);

  public BFileInstallable()
  {
  }

  public BFileInstallable(BIFile source, String destFileName, FilePath destDirPath)
  {
    setInstallableFileOrd(source.getOrdInSession());
    setString(installableFileName, destFileName, null);
    setString(destinationDir, destDirPath.getBody(), null);
  }

  public static final Type TYPE = Sys.loadType(BFileInstallable.class);
  public Type getType() { return TYPE; }

  public String getInstallableName() { return getInstallableFileName(); }

  /** The host path the file is written to. */
  private String destination()
  {
    String dir = getString(destinationDir);
    return dir.endsWith("/") || dir.equals("!") ? dir + getInstallableFileName() : dir + "/" + getInstallableFileName();
  }

  /** 2 (stop stations) when the file is a station's config.bog, which a running station would overwrite. */
  public long getProcessingFlags(BDaemonPlatform platform, DaemonSessionTaskListener listener)
  {
    return getInstallableFileName().equals("config.bog") && getString(destinationDir).startsWith("!stations") ? 2L : 0L;
  }

  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform platform, StoreCache storeCache,
    ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    return new FileTransferMessageElement[] {
      new ByteArrayFileTransferElement(destination(), readFile(), platform.getDaemonSession().getFileSpace())
    };
  }

  public BInstallable makeLocalInstance() { return this; }

  public BIcon getIcon() { return BIcon.std("file.png"); }
}
