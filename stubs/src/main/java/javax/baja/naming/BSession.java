// Stand-in for the Niagara framework's BSession: base of the sessions to other hosts.
package javax.baja.naming;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSession extends BComponent implements BISession
{
  public boolean isConnected() { return connected; }

  public void connect() throws Exception { connected = true; }

  public void disconnect() { connected = false; }

  public static final Type TYPE = Sys.loadType(BSession.class);

  protected volatile boolean connected;
}
