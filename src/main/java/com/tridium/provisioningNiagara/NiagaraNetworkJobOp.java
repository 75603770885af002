/*
 * Collects, per niagara station, the installables a job should put on it, each paired with a
 * listener to tell when that station's install step ends. Requests live in an Array stored as the
 * station's "installRequests" device attribute on this op. install appends to it, creating it on
 * first use, and getStationInstallables reads it back in insertion order. stationInstallComplete
 * notifies every listener in that order and then drops the attribute, so a later install for the
 * same station starts a new list.
 */
package com.tridium.provisioningNiagara;

import com.tridium.install.installable.BInstallable;
import com.tridium.nd.BNiagaraStation;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.sys.Context;
import javax.baja.util.Array;

/**
 * Device network job op that keeps the installables requested for each niagara station.
 *
 */
public class NiagaraNetworkJobOp
  extends DeviceNetworkJobOp
{

  public NiagaraNetworkJobOp(Context cx)
  {
    super(cx);
  }

  /**
   * NULL_LISTENER stands in so completion needs no null check.
   */
  public void install(BNiagaraStation station, BInstallable installable)
  {
    install(station, installable, NULL_LISTENER);
  }

  public void install(BNiagaraStation station, BInstallable installable, InstallListener installListener)
  {
    // Nothing filters duplicates, so adding the same installable twice keeps two requests.
    Array requests = (Array)getDeviceAttribute(station, "installRequests");
    if (requests == null)
    {
      requests = new Array(InstallRequest.class);
      setDeviceAttribute(station, "installRequests", requests);
    }
    requests.add(new InstallRequest(installable, installListener));
  }

  public boolean hasStationInstallables(BNiagaraStation station)
  {
    // True from the first install for this station until stationInstallComplete removes the list.
    return getDeviceAttribute(station, "installRequests") != null;
  }

  public BInstallable[] getStationInstallables(BNiagaraStation station)
  {
    Array requests = (Array)getDeviceAttribute(station, "installRequests");
    if (requests == null)
    {
      // No requests yields an empty array, never null.
      return new BInstallable[0];
    }
    BInstallable[] installables = new BInstallable[requests.size()];
    for (int i = 0; i < requests.size(); i++)
    {
      installables[i] = ((InstallRequest)requests.get(i)).installable;
    }
    return installables;
  }

  public void stationInstallComplete(BDeviceStepDetails deviceStepDetails)
  {
    Array requests = (Array)getDeviceAttribute(deviceStepDetails.getDevice(), "installRequests");
    if (requests != null)
    {
      for (int i = 0; i < requests.size(); i++)
      {
        ((InstallRequest)requests.get(i)).installComplete(deviceStepDetails);
      }
      // Reached only after every listener returns; if one throws, the list stays in place.
      removeDeviceAttribute(deviceStepDetails.getDevice(), "installRequests");
    }
  }

  public static final InstallListener NULL_LISTENER = new InstallListener()
  {
    public void installComplete(BDeviceStepDetails deviceStepDetails, BInstallable installable, NiagaraNetworkJobOp op)
    {
    }
  };

  public interface InstallListener
  {
    public void installComplete(BDeviceStepDetails deviceStepDetails, BInstallable installable, NiagaraNetworkJobOp op);
  }

  /**
   * Not static, so installComplete can pass the enclosing op to the listener.
   */
  protected class InstallRequest
  {
    public InstallRequest(BInstallable installable, InstallListener listener)
    {
      this.installable = installable;
      this.listener = listener;
    }

    public void installComplete(BDeviceStepDetails details)
    {
      listener.installComplete(details, installable, NiagaraNetworkJobOp.this);
    }

    public BInstallable installable;
    public InstallListener listener;
  }
}
