// Stand-in for the Niagara framework's BHost: a host, named by its address.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHost extends BComponent
{
  public BHost() { this("localhost"); }
  public BHost(String hostname) { this.hostname = hostname; }

  public String getHostname() { return hostname; }
  public BOrd getAbsoluteOrd() { return BOrd.make("ip:" + hostname); }
  public String toString() { return hostname; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHost.class);

  private final String hostname;
}
