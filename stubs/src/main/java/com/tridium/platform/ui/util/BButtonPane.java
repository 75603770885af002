// Stand-in for the Niagara framework's BButtonPane: a row of buttons, one per command.
package com.tridium.platform.ui.util;

import javax.baja.sys.*;
import javax.baja.ui.BButton;
import javax.baja.ui.Command;
import javax.baja.ui.pane.BPane;

public class BButtonPane extends BPane
{
  public BButtonPane() {}
  public BButtonPane(Command[] commands) { for (Command c : commands) add(c); }
  public BButtonPane(Command[] commands, boolean showLabel, boolean showIcon) { this(commands); }
  public BButton add(Command c) { return add(c, true, false); }
  public BButton add(Command c, boolean showLabel, boolean showIcon) { BButton b = new BButton(c, showLabel, showIcon); add(null, b); return b; }
  public Command[] getCommands()
  {
    BButton[] b = getChildren(BButton.class);
    Command[] c = new Command[b.length];
    for (int i = 0; i < b.length; i++) c[i] = b[i].getCommand();
    return c;
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButtonPane.class);
  public void add(javax.baja.ui.BWidget w) { add(null, w); }
  /** The shell's Save and Refresh when the view is in Workbench. */
  public void addWorkbenchButtons(javax.baja.workbench.view.BWbView view)
  {
    javax.baja.workbench.BWbShell shell = javax.baja.workbench.BWbShell.getWbShell(view);
    if (shell != null) { add(shell.getSaveCommand()); add(shell.getRefreshCommand()); }
  }
}
