// Stand-in for the Niagara framework's BIpHost: a remote host by name or address.
package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIpHost extends BHost
{
  public BIpHost() { super("localhost"); }
  public BIpHost(String hostname) { super(hostname); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpHost.class);
}
