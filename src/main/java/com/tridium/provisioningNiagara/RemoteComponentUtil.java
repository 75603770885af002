package com.tridium.provisioningNiagara;

import com.tridium.platform.BSystemPlatformService;

import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * Helper methods for working with components over fox.
 *
 */
public class RemoteComponentUtil
{

  /**
   * This method leases the given component, adds the value to it, syncs the component space
   * and returns the added value.
   *
   * @param parent   The component to add to
   * @param name     The name of the slot to be added.  If this string ends in a '?', the first
   *                 name made of the rest of the string and a number that does not already exist
   *                 as a property on the parent is used.
   * @param value    The BValue to add.
   * @return the value of the added slot
   *
   */
  public static BValue add(BComponent parent, String name, BValue value) throws Exception
  {
    // Leasing loads the parent's slots so the name probe below sees existing properties.
    parent.lease(1);
    String possibleFallbackHandle;
    if (name.endsWith("?"))
    {
      possibleFallbackHandle = name.substring(0, name.length() - 1);
      int i = 0;
      while(true)
      {
        // Numbering starts at 0: "point?" tries point0, point1, and so on until an unused property
        // name is found.
        if (parent.getProperty(possibleFallbackHandle+i) == null)
        {
          name = possibleFallbackHandle+i;
          break;
        }
        else
        {
          i++;
        }
      }
    }
    parent.add(name, value);
    // Syncing before reading back makes the returned value reflect the add.
    parent.getComponentSpace().sync();
    return parent.get(name);
  }


  /**
   * Returns true if the session of the given object is the local host, or a fox session
   * to a station running on this host with the same baja home (or an unknown one).
   * Returns false if the object has no session.
   *
   * @param userSpec the object whose session is checked
   * @throws IllegalArgumentException if the session type is not supported
   */
  public static boolean isInLocalNiagaraEnvironment(BObject userSpec)
    throws Exception
  {
    BISession session = BOrd.toSession(userSpec);
    if (session == null) { return false; }

    // easy case
    if (session instanceof BLocalHost) { return true; }

    if (session instanceof BFoxProxySession)
    {
      BFoxProxySession fps = (BFoxProxySession) session;
      BOrd ord = BOrd.make("service:platform:SystemPlatformService");
      BSystemPlatformService sps = (BSystemPlatformService) ord.get(fps);
      // Leased so the host id and baja home read below are loaded.
      sps.lease(1);
      // A baja home of "unknown" counts as local whenever the host ids match.
      return (Sys.getHostId().equals(sps.getHostId()) &&
        (sps.getBajaHome().equals("unknown") ||
        sps.getBajaHome().equals(Sys.getBajaHome().getAbsolutePath())));
    }
    // Any other session type is rejected rather than treated as remote.
    throw new IllegalArgumentException("Unsupported session type "+session.getType());
  }
}
