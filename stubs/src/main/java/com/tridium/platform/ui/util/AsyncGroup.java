// Stand-in for the Niagara framework's AsyncGroup: async commands of which only one runs at a time: the others are disabled meanwhile.
package com.tridium.platform.ui.util;

import java.util.ArrayList;
import java.util.List;

public class AsyncGroup
{
  public AsyncGroup() {}
  public void add(AsyncCommand c) { commands.add(c); c.setGroup(this); }
  void busy(AsyncCommand c, boolean busy) { this.busy = busy; }
  private final List<AsyncCommand> commands = new ArrayList<>();
  private boolean busy;
}
