// Stand-in for the Niagara framework's BLocalHost: this host; its station is the one this VM runs.
package javax.baja.naming;

import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLocalHost extends BHost implements BISession
{
  public static final BLocalHost INSTANCE = new BLocalHost();

  private BLocalHost() { super("localhost"); }

  public BStation getStation() { return Sys.getStation(); }
  public BHost getHost() { return this; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalHost.class);
}
