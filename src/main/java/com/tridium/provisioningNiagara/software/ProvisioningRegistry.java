/*
 * Implements the installable registry by handing every lookup and registration to the provisioning
 * channel given at construction. Shorter overloads pass null for the missing produce type and
 * regex and end in the four-argument cursor methods. Those methods differ only in the boolean they
 * pass to the channel. The module-name lookup turns its arguments into a BDependency and reuses
 * the dependency lookup.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;

import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.Type;
import javax.baja.util.Version;

public class ProvisioningRegistry implements InstallableRegistry
{
  public ProvisioningRegistry(BNiagaraProvisioningChannel channel)
  {
    this.channel = channel;
  }

  public BInstallable findInstallable(BDependency d, DaemonSessionTaskListener monitor)
    throws Exception
  {
    return channel.findInstallable(d, monitor);
  }

  public BInstallable[] findInstallables(BDependency d, DaemonSessionTaskListener monitor)
    throws Exception
  {
    return channel.findInstallables(d, monitor);
  }

  public ClosableCursor getInstallables(boolean includeComplete, DaemonSessionTaskListener monitor)
    throws Exception
  {
    return getInstallables(includeComplete, monitor, null, null);
  }

  public ClosableCursor getInstallableSpecs(boolean includeComplete, DaemonSessionTaskListener monitor)
    throws Exception
  {
    return getInstallableSpecs(includeComplete, monitor, null, null);
  }

  public void register(BInstallable inst, DaemonSessionTaskListener monitor)
  throws Exception
  {
       channel.registerInstallable(inst, monitor);
  }

  /**
   * Unlike register, this sends the installable to the channel's station-side registration.
   */
  public void registerLocal(BInstallable inst, DaemonSessionTaskListener monitor)
  throws Exception
  {
     channel.registerStationInstallable(inst, monitor);
  }

  public BInstallable findInstallable(String moduleName, Version version, Type prerequiseType,
      DaemonSessionTaskListener monitor)
    throws Exception
  {  
    // keep only the part of the module name before the first dot
    if (moduleName.indexOf('.') > 0)      
      moduleName = moduleName.substring(0, moduleName.indexOf('.'));

    // A null version matches any version: the dependency is a minimum of ZERO. Any other version
    // must match exactly. For example, "abc.def" with version 1.2 becomes an exact dependency on
    // "abc" at 1.2. Because the dot test uses "> 0", a name starting with a dot is kept whole.
    if (version.isNull())
    {
      return findInstallable(new BDependency(
             moduleName, BVersion.ZERO, BVersionRelation.minimum, prerequiseType.getTypeSpec()), monitor);
    }
    else
    {
      return findInstallable(new BDependency(
             moduleName, new BVersion(version.toString()), BVersionRelation.exact, prerequiseType.getTypeSpec()), monitor);     
    }
  }

  public ClosableCursor getInstallables(boolean includeComplete, DaemonSessionTaskListener monitor, String produceType)
    throws Exception
  {
                return getInstallables(includeComplete, monitor, produceType, null);
  }

  public ClosableCursor getInstallables(boolean includeComplete, DaemonSessionTaskListener monitor, String produceType, String regex)
      throws Exception
    {

    // The false argument selects full installables rather than specs; a null produceType or regex
    // is passed through unchanged.
    return channel.getInstallables(includeComplete, false, monitor, produceType, regex);
  }

 public ClosableCursor getInstallableSpecs(boolean includeComplete, DaemonSessionTaskListener monitor, String produceType)
    throws Exception
 {
                return getInstallableSpecs(includeComplete, monitor, produceType, null);
 }
 
 public ClosableCursor getInstallableSpecs(boolean includeComplete, DaemonSessionTaskListener monitor, String produceType, String regex)
    throws Exception
  {

    // Same channel call as getInstallables, with true to request specs instead of full
    // installables.
    return channel.getInstallables(includeComplete, true, monitor, produceType, regex);
  }



  public ClosableCursor<BInstallable> getInstallables(BDependency dependency, DaemonSessionTaskListener monitor)
    throws Exception
  {
    return channel.getInstallables(dependency, monitor);
  }

  /**
   * Assigned only in the constructor; every method here depends on it being non-null.
   */
  private BNiagaraProvisioningChannel channel;
}
