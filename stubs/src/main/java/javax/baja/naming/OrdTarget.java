// Stand-in for the Niagara framework's OrdTarget: what an ord resolved to.
package javax.baja.naming;

import javax.baja.sys.BObject;

public class OrdTarget
{
  OrdTarget(BOrd ord, BObject obj) { this.ord = ord; this.obj = obj; }

  public BObject get() { return obj; }

  private final BOrd ord;
  private final BObject obj;
}
