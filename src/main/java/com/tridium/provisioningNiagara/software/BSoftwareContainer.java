package com.tridium.provisioningNiagara.software;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Flags;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraSlots(properties = @NiagaraProperty(
    name = "loaded",
    type = "boolean",
    defaultValue = "false",
    flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN
))
public class BSoftwareContainer extends BComponent implements LocalInstallableRegistry.RegistryListener
{
  //region Property "loaded"
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  /**
   * Slot for the {@code loaded} property.
   * @see #getLoaded
   * @see #setLoaded
   */
  public static final Property loaded = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, false, null);

  /**
   * Get the {@code loaded} property.
   * @see #loaded
   */
  public boolean getLoaded() { return getBoolean(loaded); }

  /**
   * Set the {@code loaded} property.
   * @see #loaded
   */
  public void setLoaded(boolean v) { setBoolean(loaded, v, null); }

  //endregion Property "loaded"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSoftwareContainer.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public synchronized void installableRegistered(BInstallable inst)
  {
    // Synchronized because it runs both from the Import thread and from registry callbacks.
    // Runtime errors are logged so one bad installable does not stop the scan or the callback.
    try
    {
      BInstallableSummary summary = getInstallableSummary(inst.getInstallableName());

      // The first installable of a name creates its summary. Later ones add a version to it, and
      // duplicate versions are dropped.
      if (summary == null)
      {
        add(SlotPath.escape(inst.getInstallableName()), new BInstallableSummary(inst), 3);
      }
      else
      {
        summary.addInstallable(inst);
      }
    }
    catch (RuntimeException re)
    {
      Logger.getLogger("provisioningNiagara").log(Level.SEVERE, "Installable registration failed for " + inst.getLocalInstallableFile(), re);
    }
  }

  public BProvisioningNiagaraNetworkExt getNetworkExt()
  {
    return (BProvisioningNiagaraNetworkExt)getParent();
  }

  public BInstallableSummary getInstallableSummary(String installableName)
  {
    return (BInstallableSummary)get(SlotPath.escape(installableName));
  }

  public BInstallableSpec getInstallableSpec(String installableName, BVersion version)
  {
    BInstallableSummary summary = getInstallableSummary(installableName);
    return (summary == null ? null : summary.getInstallableSpec(version));
  }

  /**
   * Returns an Installable object for the given File.
   * @param file the File for which to return an Installable object
   * @return an Installable referencing the given File, or null if the
   *         file is null or lives in a different session
   * @throws Exception if anything goes wrong
   */
  public BInstallable getInstallable(BIFile file)
    throws Exception
  {
    // Null gives null. A local store gives an installable made directly. A file in this
    // container's session is looked up through the provisioning channel. Any other session gives
    // null.
    if ( file == null )
    {
      return null;
    }
    else if ( file.getStore() instanceof BLocalFileStore )
    {
      // Local file: just create a new BInstallable object.
      return BInstallable.make(file);
    }

    if ( file.getFileSpace().getSession().equals(getSession()) )
    {
      // File in this session: ask the provisioning channel for it
      BFoxSession session = (BFoxSession)getSession();
      // Assumes this session is a BFoxSession with a niagaraProv channel. The casts throw
      // otherwise.
      BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel)session.getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
      return channel.getInstallableByPath(file.getFilePath());
    }
    else
    {
      return null;
    }
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent.getType().is(BProvisioningNiagaraNetworkExt.TYPE);
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BInstallableSummary.TYPE);
  }

  @Override
  public void serviceStarted()
  {
    // The registry scan runs on its own thread so serviceStarted returns without waiting for it.
    new Import().start();
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    // Arrays.asList allows sort, since set is supported, so the copy of the children can be
    // reordered by nav name.
    List<BINavNode> result = Arrays.asList(super.getNavChildren());
    result.sort(Comparator.comparing(BINavNode::getNavName));
    return result.toArray(new BINavNode[result.size()]);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");

  private class Import extends Thread
  {
    @Override
    public void run()
    {
      try
      {
        // Existing summaries are cleared first so a restart rebuilds them from the registry.
        removeAll();
        try (IterableCursor installables = LocalInstallableRegistry.getInstance().getInstallables(false, null))
        {
          while (installables.next())
          {
            installableRegistered((BInstallable)installables.get());
          }
          // loaded and the listener are set only after the whole scan succeeds. If the scan
          // throws, neither happens and the error is only logged.
          setLoaded(true);
          LocalInstallableRegistry.getInstance().addListener(BSoftwareContainer.this);
        }
      }
      catch (Exception e)
      {
        Logger.getLogger("provisioningNiagara").log(Level.SEVERE, "Software registry scan failed", e);
      }
    }
  }
}
