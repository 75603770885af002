// Stand-in for the Niagara framework's BDeviceJobList: a view listing the device network jobs that process one device.
package com.tridium.batchJob.ui.driver;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.driver.BDeviceNetworkJob;
import javax.baja.batchJob.driver.BNetworkBatchAgent;
import javax.baja.driver.BDevice;
import javax.baja.sys.*;
import com.tridium.batchJob.ui.BBatchJobList;

public abstract class BDeviceJobList extends BBatchJobList
{
  protected abstract BDevice getDevice();

  protected Type getJobType() { return BDeviceNetworkJob.TYPE; }

  /** Jobs that name the device, or name none (every device). */
  protected boolean accept(BBatchJob job)
  {
    BDevice d = getDevice();
    BDeviceNetworkJob j = (BDeviceNetworkJob)job;
    if (j.getDevicesToProcess().size() == 0) return true;
    BNetworkBatchAgent agent = BNetworkBatchAgent.forNetwork((javax.baja.driver.BDeviceNetwork)d.getParent());
    BValue id = agent != null ? agent.getBatchDeviceId(d) : BString.make(d.getName());
    for (BValue v : j.getDevicesToProcess().toArray()) if (v.equals(id)) return true;
    return false;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceJobList.class);
}
