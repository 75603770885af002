// Stand-in for the Niagara framework's BProgram: a program object; here which modules every program has.
package com.tridium.program;

import javax.baja.sys.*;

public class BProgram extends BComponent
{
  /** The modules every program may use without naming them. */
  public static boolean isSpecialModule(String module) { return module.equals("baja") || module.equals("program"); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgram.class);
}
