package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Uploads and installs the installables that the job op
 * lists for a Niagara station.
 */
public class BStationInstallablesStep extends BAbstractSoftwareStep
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationInstallablesStep.class);

  //endregion

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * No-op constructor available for decoding.
   */
  public BStationInstallablesStep()
  {
  }

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details,
                                               DaemonSessionTaskListener listener,
                                               InstallScenario scenario,
                                               NiagaraNetworkJobOp op)
    throws Exception
  {
    // The device must be a BNiagaraStation, or the cast throws.
    BInstallable[] installables = op.getStationInstallables((BNiagaraStation)details.getDevice());
    // With nothing to add, the incoming scenario is returned unchanged.
    if (installables.length == 0)
    {
      return scenario;
    }
    // The array view from Arrays.asList is fixed-size, so it is copied into an ArrayList before
    // the station installables are appended.
    List<BInstallable> toInstall = new ArrayList<>(Arrays.asList(scenario.getToInstall()));
    Collections.addAll(toInstall, installables);

    // The new scenario keeps the old platform, uninstall list and unmet dependencies, appends the
    // station installables after the existing ones, and uses the given listener and the local
    // registry.
    return new InstallScenario(
      scenario.getTargetPlatform(),
      listener,
      scenario.getModulesToUninstall(),
      scenario.getUnmetDependencies(),
      toInstall.toArray(new BInstallable[toInstall.size()]),
      LocalInstallableRegistry.getInstance());
  }

  /**
   * Tells the job op that the station install is complete.
   *
   * @param details job details
   * @param op batch job op
   */
  @Override
  public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op)
  {
    // The base step completes before the job op is told the station install is done.
    super.deviceJobStepComplete(details, op);
    ((NiagaraNetworkJobOp)op).stationInstallComplete(details);
  }
}
