// Stand-in for the Niagara framework's module list of a platform: the host's installed modules, one BModulePart child each.
package com.tridium.install;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModuleList
  extends javax.baja.sys.BComponent
{
  public static final Type TYPE = Sys.loadType(BModuleList.class);
  public Type getType() { return TYPE; }

  /** Reads the modules from the host when the list belongs to a platform with a session (no change for a snapshot). */
  public void init() throws Exception
  {
    if (getParent() instanceof BRemoteDaemonPlatform && ((BRemoteDaemonPlatform)getParent()).getDaemonSession() != null)
      ((BRemoteDaemonPlatform)getParent()).loadModules();
  }

  public void init(com.tridium.platform.daemon.task.DaemonSessionTaskListener listener)
  {
    try { init(); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new javax.baja.sys.BajaRuntimeException(e); }
  }
  public void reload(com.tridium.platform.daemon.task.DaemonSessionTaskListener listener) throws Exception { init(); }

  /** The host's modules as module installables (one a property), for listing. */
  public javax.baja.sys.BComponent getModules()
  {
    javax.baja.sys.BComponent c = new javax.baja.sys.BComponent();
    for (com.tridium.install.part.BModulePart p : getChildren(com.tridium.install.part.BModulePart.class))
    {
      com.tridium.install.installable.BModuleInstallable i = new com.tridium.install.installable.BModuleInstallable();
      i.add("part", p.newCopy());
      c.add(null, i);
    }
    return c;
  }
}
