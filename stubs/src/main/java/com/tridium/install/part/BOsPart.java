// Stand-in for the Niagara framework's BOsPart: the host's operating system image (name = the host's OS, version = its OS version).
package com.tridium.install.part;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BOsPart
  extends BPart
{
  public static final Type TYPE = Sys.loadType(BOsPart.class);
  public Type getType() { return TYPE; }
}
