/*
 * Software job step that adds the installables chosen for one station to the install scenario and
 * tells the network job when the step completes.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;

public class BStationInstallablesStep 
  extends BAbstractSoftwareStep
{
  public Type getType() { return TYPE; }

  public InstallScenario updateInstallScenario(BDeviceStepDetails details, 
    DaemonSessionTaskListener listener,
    InstallScenario s, NiagaraNetworkJobOp networkOp)
      throws Exception
  {
    BInstallable[] stInstallables = 
      networkOp.getStationInstallables((BNiagaraStation) details.getDevice());
    // With nothing to add, the incoming scenario is returned unchanged.
    if (stInstallables.length == 0) return s;
    // The station's installables are appended after those already queued, while the platform, the
    // uninstall list and the unmet dependencies carry over into the new scenario.
    Array toInstall = new Array(s.getToInstall());
    for (int i = 0; i < stInstallables.length; ++i)
      toInstall.add(stInstallables[i]);
    return new InstallScenario(
      s.getTargetPlatform(), listener, s.getModulesToUninstall(),
      s.getUnmetDependencies(), (BInstallable[]) toInstall.trim(), 
        LocalInstallableRegistry.getInstance());
  }

  public void stepComplete(BJobStepDetails step, BatchJobOp op)
  { 
    // The base completion runs first, then the network job op is told that this station's install
    // finished; the cast expects a NiagaraNetworkJobOp.
    super.stepComplete(step, op); 
    ((NiagaraNetworkJobOp) op).stationInstallComplete((BDeviceStepDetails) step);
  }

  public static final Type TYPE = Sys.loadType(BStationInstallablesStep.class);
};
