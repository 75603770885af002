/*
 * Keeps one BInstallableSummary child per installable name, mirroring the local installable
 * registry beneath a provisioning network extension. When the service starts, an Import thread
 * clears the children and feeds every registered installable through installableRegistered. It
 * then marks the container loaded and only after that subscribes as a registry listener, so later
 * registrations arrive through the same method. Lookups by name and version go through these
 * summaries. Installables can also be resolved from a file, either from a local store or through
 * the provisioning channel of this component's fox session.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;

import java.util.Comparator;

import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;

public class BSoftwareContainer 
  extends BComponent 
  implements LocalInstallableRegistry.RegistryListener
{
////////////////////////////////////////////////////////////////
//  BComponent
////////////////////////////////////////////////////////////////

/*
@ Properties
*/

  /**
   *  Has the software been loaded?
   */
  public boolean getLoaded() { return getBoolean(loaded); }
/**
   *  Has the software been loaded?
   */
  public void setLoaded(boolean v) { setBoolean(loaded, v, null); }

/*
@ Property Definitions
*/
  /**
   *  Has the software been loaded?
   */

  public static final Property loaded = newProperty(7, false, null);
/*
@ Type
*/
  public Type getType() { return TYPE; }

///////////////////////////////////////////////////////////
// Component Methods
///////////////////////////////////////////////////////////

  /**
   * Installable has been registered.
   */
  public synchronized void installableRegistered(BInstallable installable)
  {
    try
    {
      // Names are slot-escaped both here and in getInstallableSummary, so a name with characters
      // not allowed in slot names still finds its summary.
      BInstallableSummary summary = getInstallableSummary(installable.getInstallableName());
      if (summary == null) 
      {
        // The first installable with a given name creates the summary, and the escaped name
        // becomes its slot name.
        add(SlotPath.escape(installable.getInstallableName()), 
          summary = new BInstallableSummary(installable), 3);
      }
      else 
      {
        // Later installables with the same name join the existing summary instead of adding a
        // second slot.
        summary.addInstallable(installable);
      }
    }
    catch (RuntimeException e)
    {
      // A failure for one installable is logged and swallowed, so the scan loop goes on
      // registering the rest.
      Log.getLog("provisioningNiagara").error(
        "Installable registration failed for " + installable.getLocalInstallableFile(),
        e);
    }
  }

  /**
   * Get the containing network extension.
   */
  public BProvisioningNiagaraNetworkExt getNetworkExt() 
  {
    // The cast holds because isParentLegal admits only a provisioning network extension.
    return (BProvisioningNiagaraNetworkExt) getParent();
  }

  /**
   * Get the software summary for the named installable.
   */
  public BInstallableSummary getInstallableSummary(String name)
  {
    return (BInstallableSummary) get(SlotPath.escape(name));
  }

  /**
   * Get the installable spec for this version.
   */
  public BInstallableSpec getInstallableSpec(String name, BVersion ver)
  {
    BInstallableSummary s = getInstallableSummary(name);
    // An unknown name yields null rather than an exception.
    if (s == null) return null;
    return s.getInstallableSpec(ver);
  }

  /**
   * Get the installable for this file.
   */
  public BInstallable getInstallable(BIFile file)
    throws Exception
  {
    if (file == null) return null;
    if (file.getStore() instanceof BLocalFileStore)
      return BInstallable.make(file);
    // A remote file is resolved only when it belongs to this component's own session, by path
    // through the niagaraProv channel of that fox connection; files from any other session give
    // null.
    if (file.getFileSpace().getSession().equals(getSession()))
    {
      return ((BNiagaraProvisioningChannel)
        ((BFoxSession)getSession()).getConnection().getChannels()
          .get("niagaraProv", BNiagaraProvisioningChannel.TYPE))
            .getInstallableByPath(file.getFilePath());
    }
    return null;
  }

  /**
   * Only a provisioning network extension is a legal parent.
   */
  public boolean isParentLegal(BComponent c) 
  { 
     return c.getType().is(BProvisioningNiagaraNetworkExt.TYPE);
  }

  /**
   * Only kids of type installable are legal.
   */
  public boolean isChildLegal(BComponent c) 
  { 
     return c.getType().is(BInstallableSummary.TYPE);
  }



  /**
   * On start, scan for installables.
   */
  public void serviceStarted()
  {
    // The scan runs on its own thread, so starting the service does not wait for the registry to
    // be read.
    new Import(this).start();
  }

  public BINavNode[] getNavChildren()
  {
    return (BINavNode[])
       new Array(super.getNavChildren())
         .sort(new Comparator()
         {
           public int compare(Object o1, Object o2)
           {
             BINavNode n1 = (BINavNode) o1;
             BINavNode n2 = (BINavNode) o2;
             // Plain String ordering is case-sensitive, so a child named Zeta sorts before one
             // named alpha.
             return n1.getNavName().compareTo(n2.getNavName());
           }
         }).trim();
  }

  private static class Import
    extends Thread
  {
    private Import(BSoftwareContainer c)
    {
      container = c;
    }
    public void run() 
    {
      try
      {
        // Clearing first makes a restart rebuild the summaries from scratch instead of adding to
        // old ones.
        container.removeAll();
        ClosableCursor i = LocalInstallableRegistry.getInstance()
          .getInstallables(false, null);
        try
        {
          for (; i.next();)
            container.installableRegistered((BInstallable) i.get());
        }
        finally { i.close(); }
        // Loaded is set only after the cursor has been read through and closed; an exception from
        // the scan leaves it false and skips the listener subscription.
        container.setLoaded(true);
        // Subscribing after the initial scan keeps listener callbacks out of the period when the
        // container is cleared and refilled.
        LocalInstallableRegistry.getInstance().addListener(container);
      }
      catch (Exception e)
      {
        Log.getLog("provisioningNiagara").error("Software registry scan failed", e);
      }
    }
    private final BSoftwareContainer container;
  }
  
////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSoftwareContainer.class);
  private final static BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");
  public BIcon getIcon() { return icon; }
}
