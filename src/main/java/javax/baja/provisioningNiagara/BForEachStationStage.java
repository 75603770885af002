package javax.baja.provisioningNiagara;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.software.BAbstractSoftwareStep;
import com.tridium.provisioningNiagara.software.BStationInstallablesStep;

import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;

/**
 * Implementation For-Each-Station Stage.
 */
public class BForEachStationStage extends BForEachDeviceStage
{
  public static final Type TYPE = Sys.loadType(BForEachStationStage.class);
  public Type getType() { return TYPE; }

  public BForEachStationStage()
  {
    super("forEachStation");
  }

  /**
   * Add a step for installing installables when any station needs it,
   * placed right after the first software step.
   */
  protected BDeviceJobStep[] getCombinedSteps(DeviceNetworkJobOp jobOp)
  {
    // The stage must run under a NiagaraNetworkJobOp; any other op fails this cast.
    NiagaraNetworkJobOp njo = (NiagaraNetworkJobOp) jobOp;

    // Are there any non-empty installable steps to perform?
    boolean installablesNeeded = false;
    // The search stops at the first station that needs installables, because one shared step
    // serves all stations.
    BDevice[] stations = getDevices();
    for (int i = 0; i < stations.length; i++)
    {
      if (njo.hasStationInstallables((BNiagaraStation)stations[i]))
      {
        installablesNeeded = true;
        break;
      }
    }
    // At least one non-empty installable step to perform?
    if (installablesNeeded)
    {
      // Our built-in installs step
      BStationInstallablesStep installablesBuiltIn = new BStationInstallablesStep();
      // The index of where we want to place it
      int installablesIndex = -1;

      // Properties of the existing steps, in order
      Array properties = new Array(Property.class);

      // Properties are collected in order. When the first software step is seen, the list size
      // equals the slot just after it. For steps A, S (software), B, the index is 2, and the
      // result is A, S, installables, B.
      for (SlotCursor c = getSteps().getProperties(); c.next(BDeviceJobStep.class); )
      {
        properties.add(c.property());
        // If this is the first software step, and we haven't set the index yet
        if (installablesIndex < 0 && c.get() instanceof BAbstractSoftwareStep)
        {
          // The index for install should be the next item in line, after the first software step.
          installablesIndex = properties.size();
        }
      }

      // Add installables step to the steps container
      Property installablesProp = getSteps().add("step?", installablesBuiltIn);

      // If a new index was set
      if (installablesIndex >= 0)
      {
        // Add the prop at the correct location
        properties.add(installablesIndex, installablesProp);

        // Reorder the steps by the order in the properties array
        getSteps().reorder(((Property[]) properties.trim()));
      }
    }

    // Complete list of steps for each device
    return super.getCombinedSteps(njo);
  }
}
