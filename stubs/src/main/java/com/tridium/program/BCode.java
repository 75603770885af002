// Stand-in for the Niagara framework's BCode: program code; here the naming of generated classes.
package com.tridium.program;

import java.util.concurrent.atomic.AtomicLong;
import javax.baja.sys.*;

public class BCode extends BComponent
{
  /** A class name no other generated code has. */
  public static String generateClassName() { return "Code" + System.currentTimeMillis() + "_" + count.incrementAndGet(); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCode.class);
  private static final AtomicLong count = new AtomicLong();
}
