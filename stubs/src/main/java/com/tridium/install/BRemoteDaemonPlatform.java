// Stand-in for the Niagara framework's BRemoteDaemonPlatform: the platform of a host reached through its daemon session,
// read from the host's state: host properties (host id, OS, model, Niagara version), installed modules (the daemon's
// module list; vendor, dependencies and build time from the host's !modules/<name>.jar manifest when present), the OS
// image (host properties os and osVersion) and the brand (host property "brandId").
package com.tridium.install;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import java.util.Map;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRemoteDaemonPlatform
  extends BDaemonPlatform
{
  public static final Type TYPE = Sys.loadType(BRemoteDaemonPlatform.class);
  public Type getType() { return TYPE; }

  public BRemoteDaemonPlatform()
  {
  }

  public static BRemoteDaemonPlatform make(BDaemonSession session, DaemonSessionTaskListener listener) throws Exception
  {
    return make(session, listener, true);
  }

  /** The platform of the session's host; its modules are read now when loadModules, else at first use. */
  public static BRemoteDaemonPlatform make(BDaemonSession session, DaemonSessionTaskListener listener, boolean loadModules)
    throws Exception
  {
    BRemoteDaemonPlatform p = new BRemoteDaemonPlatform();
    p.session = session;
    p.listener = listener;
    p.setString(host, session.getHost().getHostname() + ":" + session.getPort(), null);
    p.loadHost();
    if (loadModules) p.loadModules();
    return p;
  }

  public BDaemonSession getDaemonSession() { return session; }

  /** Connects the session if it is not, and reads the host's state again. */
  public void checkSession() throws Exception { checkSession(listener); }

  public void checkSession(DaemonSessionTaskListener listener) throws Exception
  {
    if (!session.isConnected()) session.connect();
    DaemonSessionTaskListener.report(listener, "platform", "Reading platform of " + getString(host));
    loadHost();
    loadModules();
  }

  /** Reads the host's properties afresh (the daemon's answer, not the session's cached copy). */
  private void loadHost() throws Exception
  {
    session.reloadHostProperties();
    BHostProperties hp = session.getHostProperties();
    setString(hostId, hp.getHostId(), null);
    setString(os, hp.getOs(), null);
    setString(model, hp.getModel(), null);
    BNrePart n = new BNrePart();
    n.setPartName("nre-core");
    n.setVersion(new BVersion(hp.getNiagaraVersion()));
    set(nre, n, null);
    DaemonHost h = DaemonHost.of(session);
    BOsPart o = new BOsPart();
    o.setPartName(hp.getOs());
    o.setVersion(new BVersion(h.get("osVersion", "0")));
    set(osImage, o, null);
    BBrandPart b = new BBrandPart();
    b.setPartName(h.get("brandId", ""));
    set(brand, b, null);
  }

  /** Fills the module list from the daemon's list of installed modules. */
  void loadModules() throws Exception
  {
    BModuleList list = getModuleList();
    list.removeAll();
    session.reloadHostProperties();
    for (Map.Entry<String, String> m : session.getHostProperties().getModules().entrySet())
    {
      BModulePart part = null;
      BIFile jar = session.getFileSpace().findFile(new FilePath("!modules/" + m.getKey() + ".jar"));
      if (jar != null)
      {
        BInstallable inst = BInstallable.make(jar);
        if (inst != null && inst.getPart() instanceof BModulePart) part = (BModulePart)inst.getPart().newCopy();
      }
      if (part == null) { part = new BModulePart(); part.setPartName(m.getKey()); }
      if (!part.getVersion().getVendorVersionString().equals(m.getValue()))
        part.setVersion(new BVersion((part.getVersion().getVendor() + " " + m.getValue()).trim()));
      list.add(SlotPath.escape(m.getKey()), part);
    }
    modulesLoaded = true;
  }

  public BPart[] getParts()
  {
    if (!modulesLoaded && session != null)
    {
      try { loadModules(); }
      catch (Exception e) { throw new RuntimeException("cannot read the modules of " + getString(host), e); }
    }
    return super.getParts();
  }

  /** The daemon's SSL settings as the host keeps them (key alias and TLS protocol). */
  public BPlatformSSLSettings getPlatformSSLSettings() throws Exception
  {
    return DaemonHost.of(session).getSSLSettings();
  }

  private transient BDaemonSession session;
  private transient DaemonSessionTaskListener listener;
  private transient boolean modulesLoaded;
}
