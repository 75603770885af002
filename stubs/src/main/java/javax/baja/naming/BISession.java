// Stand-in for the Niagara framework's BISession: a session to a host or station.
package javax.baja.naming;

import javax.baja.sys.BStation;

public interface BISession
{
  /** The station reached through this session (stand-in: the in-process station), or null. */
  BStation getStation();

  javax.baja.sys.Type getType();

  default BHost getHost() { return BLocalHost.INSTANCE; }
}
