/*
 * Software job step that queues one named module for removal in the install scenario, taking the
 * name from its moduleName property and showing it in its display text.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;

public class BUninstallModuleStep 
  extends BAbstractSoftwareStep
{
  /**
   * Get the moduleName property.
   * Name of module to uninstall.
   */
  public String getModuleName() { return getString(moduleName); }
  
  /**
   * Set the moduleName property.
   * Name of module to uninstall.
   */
  public void setModuleName(String v) { setString(moduleName, v, null); }

  /**
   * Empty by default, and an empty name makes the step a no-op.
   */
  public static final Property moduleName = newProperty(1, "", null);

  public Type getType() { return TYPE; }

  public BUninstallModuleStep() {}
  public BUninstallModuleStep(String modName) { setModuleName(modName); }

  public InstallScenario updateInstallScenario(BDeviceStepDetails details, 
    DaemonSessionTaskListener listener,
    InstallScenario s, NiagaraNetworkJobOp networkOp)
      throws Exception
  {
    // Returning the incoming scenario keeps an unnamed step from adding an empty entry to the
    // uninstall list.
    if (getModuleName().length() == 0) return s;
    // The name is appended after the modules already marked for removal, and the install list and
    // unmet dependencies carry over; a name already in the list is not checked for.
    Array toUninstall = new Array(s.getModulesToUninstall());
    toUninstall.add(getModuleName());
    return new InstallScenario(
      s.getTargetPlatform(), listener, (String[]) toUninstall.trim(),
        s.getUnmetDependencies(), s.getToInstall(), LocalInstallableRegistry.getInstance());
  }

  public String toString(Context cx)
  {
    // The module name fills the first argument of the UninstallModule.display text from the
    // provisioningNiagara lexicon.
    return lex.getText("UninstallModule.display", new Object[] { getModuleName() });
  }

  public static final Type TYPE = Sys.loadType(BUninstallModuleStep.class);
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
