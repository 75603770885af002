// Stand-in for the Niagara framework's BNiagaraStation: a remote station of the NiagaraNetwork, reached through its
// fox client connection (address "ip:<host>|fox:<port>" or "|foxs:<port>"); a ping opens that connection once.
package com.tridium.nd;

import com.tridium.fox.sys.BFoxClientConnection;
import javax.baja.driver.BDevice;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNiagaraStation
  extends BDevice
{
  /** The remote station's name; empty = the same as this device's name. */
  public static final Property stationName = newProperty(0, "", null);

  public static final Property address = newProperty(0, BOrd.NULL, null);
  public BOrd getAddress() { return (BOrd)get(address); }
  public void setAddress(BOrd v) { set(address, v, null); }

  /** True when the connection is set up through an HTTP(S) bootstrap. */
  public static final Property bootstrap = newProperty(0, false, null);
  public boolean getBootstrap() { return getBoolean(bootstrap); }

  public static final Property clientConnection = newProperty(0, new BFoxClientConnection(), null);
  public BFoxClientConnection getClientConnection() { return (BFoxClientConnection)get(clientConnection); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraStation.class);

  public String getStationName()
  {
    String s = getString(stationName);
    return s.isEmpty() ? getName() : s;
  }

  public BNiagaraNetwork getNiagaraNetwork() { return (BNiagaraNetwork)getNetwork(); }

  public BHost getRemoteHost() { return getClientConnection().getRemoteHost(); }

  /** Ping: connect to the station once through the fox client connection. */
  public void doPing()
  {
    BFoxClientConnection c = getClientConnection();
    BFoxClientConnection.Interest interest = new BFoxClientConnection.StringInterest("ping:" + getName());
    try
    {
      c.engageNoRetry(interest);
      pingOk();
    }
    catch (Exception e)
    {
      pingFail(e.getMessage() == null ? e.toString() : e.getMessage());
    }
    finally
    {
      c.disengage(interest);
    }
  }

  /** A new address sets the client connection's host, port and fox/foxs. */
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p != address || getAddress().isNull()) return;
    BFoxClientConnection c = getClientConnection();
    for (OrdQuery q : getAddress().parse())
    {
      String scheme = q.getScheme();
      if (scheme.equals("ip")) c.setString(BFoxClientConnection.address, q.getBody(), null);
      else if (scheme.equals("fox") || scheme.equals("foxs"))
      {
        c.setBoolean(BFoxClientConnection.useFoxs, scheme.equals("foxs"), null);
        if (!q.getBody().isEmpty()) c.setInt(BFoxClientConnection.port, Integer.parseInt(q.getBody()), null);
      }
    }
  }
}
