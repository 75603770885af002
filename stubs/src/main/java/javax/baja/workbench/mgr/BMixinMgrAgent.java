// Stand-in for the Niagara framework's BMixinMgrAgent: gives a manager view the columns of a mix-in.
package javax.baja.workbench.mgr;

import javax.baja.sys.*;

public abstract class BMixinMgrAgent extends BObject
{
  public abstract MgrColumn[] getColumns();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMixinMgrAgent.class);
}
