// Stand-in for the Niagara framework's BDeviceStepDetails: the details of one device job step run on one device:
// the device's batch id and display name, besides the state, times and log of BJobStepDetails.
package javax.baja.batchJob.driver;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.driver.BDevice;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDeviceStepDetails
  extends BJobStepDetails
{
  public static final Property deviceId = newProperty(Flags.READONLY, BString.DEFAULT, null);
  public BSimple getDeviceId() { return (BSimple)get(deviceId); }

  public static final Property deviceDisplayName = newProperty(Flags.READONLY, "", null);
  public String getDeviceDisplayName() { return getString(deviceDisplayName); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceStepDetails.class);

  public BDeviceStepDetails() {}

  public BDeviceStepDetails(BDevice device, BDeviceJobStep step)
  {
    this.device = device;
    this.step = step;
    set(deviceId, BNetworkBatchAgent.deviceId(device), null);
    setString(deviceDisplayName, device.getDisplayName(null), null);
  }

  /** The step these details belong to. */
  public BDeviceJobStep getStep()
  {
    BComplex p = getParent();
    return p instanceof BDeviceJobStep ? (BDeviceJobStep)p : step;
  }

  /** The device the step ran on (found again by its batch id when these details were copied). */
  public BDevice getDevice()
  {
    if (device == null)
    {
      BDeviceJobStep s = getStep();
      BBatchJob job = s == null ? null : s.getJob();
      if (job instanceof BDeviceNetworkJob)
      {
        BDeviceNetworkJob dnj = (BDeviceNetworkJob)job;
        javax.baja.driver.BDeviceNetwork net = dnj.getNetwork();
        device = BDeviceNetworkJob.findDevice(net, BNetworkBatchAgent.forNetwork(net), getDeviceId());
      }
    }
    return device;
  }

  private BDevice device;
  private BDeviceJobStep step;
}
