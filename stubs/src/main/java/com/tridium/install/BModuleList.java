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
    if (getParent() instanceof BRemoteDaemonPlatform) ((BRemoteDaemonPlatform)getParent()).loadModules();
  }
}
