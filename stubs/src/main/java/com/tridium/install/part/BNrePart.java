// Stand-in for the Niagara framework's BNrePart: a part of the Niagara runtime environment ("nre-core" is the host's Niagara version).
package com.tridium.install.part;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNrePart
  extends BPart
{
  public static final Type TYPE = Sys.loadType(BNrePart.class);
  public Type getType() { return TYPE; }
}
