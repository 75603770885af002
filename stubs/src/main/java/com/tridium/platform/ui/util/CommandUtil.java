// Stand-in for the Niagara framework's CommandUtil: reports a command's failure in an error box.
package com.tridium.platform.ui.util;

import javax.baja.ui.BDialog;
import javax.baja.ui.Command;

public final class CommandUtil
{
  private CommandUtil() {}
  public static void error(Command c, Throwable t) { BDialog.error(c.getOwner(), c.getLabel(), String.valueOf(t.getMessage() == null ? t : t.getMessage()), t); }
}
