// Stand-in for the Niagara framework's BNiagaraWbShell: the stand-in Workbench window a test drives views in.
package com.tridium.workbench.shell;

import javax.baja.sys.*;
import javax.baja.workbench.BWbShell;

public class BNiagaraWbShell extends BWbShell
{
  public BNiagaraWbShell() {}
  public com.tridium.workbench.console.BConsole openConsole() { if (console == null) console = new com.tridium.workbench.console.BConsole(this); return console; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbShell.class);
  private com.tridium.workbench.console.BConsole console;
}
