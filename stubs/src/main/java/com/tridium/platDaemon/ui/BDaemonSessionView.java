// Stand-in for the Niagara framework's BDaemonSessionView: the platform views' base; only its log here.
package com.tridium.platDaemon.ui;

import java.util.logging.Logger;
import javax.baja.sys.*;
import javax.baja.workbench.view.BWbView;

public abstract class BDaemonSessionView extends BWbView
{
  public static final Logger log = Logger.getLogger("platDaemon.ui");
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSessionView.class);
}
