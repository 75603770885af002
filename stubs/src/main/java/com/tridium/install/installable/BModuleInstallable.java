// Stand-in for the Niagara framework's BModuleInstallable: a module jar; its manifest gives the module's name, vendor,
// version, dependencies and build time; installing it writes the jar to the host's !modules folder.
package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BModulePart;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import java.text.SimpleDateFormat;
import java.util.jar.Attributes;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModuleInstallable
  extends BInstallable
{
  public static final Type TYPE = Sys.loadType(BModuleInstallable.class);
  public Type getType() { return TYPE; }

  void readManifest(Attributes a, String fileBase)
  {
    BModulePart part = new BModulePart();
    part.setPartName(value(a, "Module-Name", fileBase));
    part.setVersion(new BVersion(version(a, "Module")));
    part.setDependencies(BDependency.parseList(a.getValue("Module-Depends")));
    String built = value(a, "Module-Build-Time", "");
    if (!built.isEmpty())
    {
      try { part.setBuildAbsTime(BAbsTime.make(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(built).getTime())); }
      catch (Exception ignore) {}
    }
    if (getProperty("part") == null) add("part", part); else set("part", part);
  }

  /** 4 (running stations pick up the new module) for a module the host lacks, 2 (stop stations) to replace one. */
  public long getProcessingFlags(BDaemonPlatform platform, DaemonSessionTaskListener listener)
  {
    return getPart() != null && platform.getPart(getPart()) != null ? 2L : 4L;
  }

  /** The jar, to "!modules/<module name>.jar". */
  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform platform, StoreCache storeCache,
    ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    return new FileTransferMessageElement[] {
      new ByteArrayFileTransferElement("!modules/" + getInstallableName() + ".jar", readFile(),
        platform.getDaemonSession().getFileSpace())
    };
  }

  public BModulePart getModulePart() { return (BModulePart)getPart(); }
}
