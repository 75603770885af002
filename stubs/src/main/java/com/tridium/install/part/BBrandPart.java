// Stand-in for the Niagara framework's BBrandPart: the brand of a host (its part name is the brand id).
package com.tridium.install.part;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBrandPart
  extends BPart
{
  public static final Type TYPE = Sys.loadType(BBrandPart.class);
  public Type getType() { return TYPE; }
}
