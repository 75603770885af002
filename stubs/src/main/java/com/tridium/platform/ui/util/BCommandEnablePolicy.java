// Stand-in for the Niagara framework's BCommandEnablePolicy: when a bound command is enabled: always, or by the selection.
package com.tridium.platform.ui.util;

import javax.baja.sys.*;

public final class BCommandEnablePolicy extends BFrozenEnum
{
  public static final BCommandEnablePolicy always = new BCommandEnablePolicy(0), anySelection = new BCommandEnablePolicy(1), singleSelection = new BCommandEnablePolicy(2);
  private BCommandEnablePolicy(int o) { super(o); }
  /** Enabled for the given number of selected rows. */
  public boolean isEnabled(int selected) { return this == always || (this == anySelection ? selected > 0 : selected == 1); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandEnablePolicy.class);
}
