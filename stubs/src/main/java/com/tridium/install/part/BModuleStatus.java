// Stand-in for the Niagara framework's BModuleStatus: the state of an installed module's jar.
package com.tridium.install.part;

import javax.baja.sys.*;

public final class BModuleStatus extends BFrozenEnum
{
  public static final BModuleStatus ok = new BModuleStatus(0), nomanifest = new BModuleStatus(1), corrupt = new BModuleStatus(2);
  public static final BModuleStatus DEFAULT = ok;
  private BModuleStatus(int o) { super(o); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleStatus.class);
}
