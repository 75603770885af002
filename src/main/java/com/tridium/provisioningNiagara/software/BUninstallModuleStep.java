package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Represents a step in the BatchDriverNetwork view to uninstall a module.
 */
public class BUninstallModuleStep extends BAbstractSoftwareStep
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "moduleName"

  /**
   * Slot for the {@code moduleName} property.
   * The short name of the module to be uninstalled.
   * @see #getModuleName
   * @see #setModuleName
   */
  public static final Property moduleName = newProperty(Flags.READONLY, "", null);

  /**
   * Get the {@code moduleName} property.
   * The short name of the module to be uninstalled.
   * @see #moduleName
   */
  public String getModuleName() { return getString(moduleName); }

  /**
   * Set the {@code moduleName} property.
   * The short name of the module to be uninstalled.
   * @see #moduleName
   */
  public void setModuleName(String v) { setString(moduleName, v, null); }

  //endregion

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUninstallModuleStep.class);

  //endregion

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * No-op constructor available for decoding.
   */
  public BUninstallModuleStep()
  {
  }

  /**
   * <p>Constructs a new BUninstallModuleStep to uninstall the specified module.</p>
   *
   * @param moduleName the short name of the module to be uninstalled.
   */
  public BUninstallModuleStep(String moduleName)
  {
    setModuleName(moduleName);
  }

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details,
                                               DaemonSessionTaskListener listener,
                                               InstallScenario scenario,
                                               NiagaraNetworkJobOp op)
    throws Exception
  {
    // An empty module name means there is nothing to uninstall, so the incoming scenario is
    // returned as is and no new one is built.
    if (getModuleName().length() == 0) return scenario;
    // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before adding; the
    // scenario's own array is not changed.
    List<String> modulesToUninstall = new ArrayList<>(Arrays.asList(scenario.getModulesToUninstall()));
    // The name goes after any modules that earlier steps already queued, and duplicates are not
    // filtered out here.
    modulesToUninstall.add(getModuleName());

    // A new scenario is built rather than the old one being changed. Only the uninstall list
    // differs: the target platform, unmet dependencies and install list carry over, while the
    // listener given to this step replaces the scenario's own.
    return new InstallScenario(
      scenario.getTargetPlatform(),
      listener,
      modulesToUninstall.toArray(new String[modulesToUninstall.size()]),
      scenario.getUnmetDependencies(),
      scenario.getToInstall(),
      LocalInstallableRegistry.getInstance());
  }

  /**
   * Returns the string representation of this step as it will display in the BatchDriverNetwork view.
   */
  public String toString(Context cx)
  {
    // The module name fills the first placeholder of the lexicon entry.
    return lex.getText("UninstallModule.display", new Object[]{getModuleName()});
  }

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
