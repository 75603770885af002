/*
 * Adapts a Niagara station component to the station manager interface by delegating to the
 * station's BStationProxy mixin and, for connection details, to the station itself. The
 * constructor leases the station and looks the proxy up once; later calls re-lease the proxy or
 * station before using it, mostly with LEASE, while poll leases the proxy for Integer.MAX_VALUE
 * and then invokes pollWithNotify synchronously. Listener-taking operations wrap the caller's
 * IPlatformOperationListener in a PlatformOperationListener passed as both proxy arguments, and
 * the Async variants call the proxy's no-argument forms. canStart combines the reported status
 * with the proxy's restart flag.
 */
package com.tridium.provisioningNiagara.station;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.PlatformOperationListener;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.ProvisioningNiagaraManagerImpl;

import javax.baja.fox.BFoxProxySession;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.PlatformDaemon;
import javax.baja.provisioningNiagara.station.ProvisioningStationManager;
import javax.baja.sys.Context;

/**
 * ProvisioningStationManagerImpl is the implementation class of {@link ProvisioningStationManager}.
 *
 */
public class ProvisioningStationManagerImpl implements ProvisioningStationManager
{
  public ProvisioningStationManagerImpl(ProvisioningNiagaraManagerImpl manager, BNiagaraStation station)
  {
    this.station = station;
    station.lease(LEASE);
    // The proxy is fetched once and kept; status reads and control operations all go through it.
    proxy = (BStationProxy)station.getMixIn(BStationProxy.TYPE);
  }

/////////////////////////////////////////////////////////////////
// ProvisioningStationManager interface
/////////////////////////////////////////////////////////////////

  /**
   * Poll the remote station.
   */
  @Override
  public void poll(ICancelHint hint, Context cx) throws Exception
  {
    proxy.lease(Integer.MAX_VALUE);
    // The caller's cancel hint and context are passed straight through to the synchronous action
    // invocation.
    proxy.invokeSync(BStationProxy.pollWithNotify, hint, cx);
  }

  @Override
  public BStationStatus getStationStatus()
  {
    // The proxy is re-leased before its station status property is read.
    proxy.lease(LEASE);
    return proxy.getStationStatus();
  }

  @Override
  public boolean canStart()
  {
    BStationStatus status = getStationStatus();
    // Worked cases: running or starting gives false; stopped with restart enabled gives true;
    // failed with restart disabled gives false; stopped with restart disabled reaches the final
    // true.
    if (status == BStationStatus.running || status == BStationStatus.starting) return false;

    // If the station can be restarted, then it can be started (even if already 'stopped')

    if (canRestart())  return true;

    // If status is 'halted' or 'failed' and can't be restarted, then can't be started

    if (status == BStationStatus.halted || status == BStationStatus.failed) return false;

    // Else we're probably just 'stopped' and can be started

    return true;
  }

  @Override
  public boolean canRestart()
  {
    proxy.lease(LEASE);
    return proxy.getIsRestartEnabled();
  }

  @Override
  public boolean canReboot()
  {
    proxy.lease(LEASE);
    return proxy.getIsRebootEnabled();
  }

  @Override
  public void saveStation(IPlatformOperationListener listener) throws Exception
  {
    proxy.lease(LEASE);
    // One wrapper object fills both listener parameters of the proxy call, adapting the caller's
    // listener.
    PlatformOperationListener impl = new PlatformOperationListener(listener);
    proxy.saveStation(impl, impl);
  }

  @Override
  public void saveStationAsync()
  {
    proxy.lease(LEASE);
    // The no-argument form is used, so no progress is reported back to the caller.
    proxy.saveStation();
  }

  @Override
  public void stopStation(IPlatformOperationListener listener) throws Exception
  {
    proxy.lease(LEASE);
    PlatformOperationListener impl = new PlatformOperationListener(listener);
    proxy.stopStation(impl, impl);
  }

  @Override
  public void stopStationAsync()
  {
    proxy.lease(LEASE);
    proxy.stopStation();
  }

  @Override
  public void startStation(IPlatformOperationListener listener) throws Exception
  {
    proxy.lease(LEASE);
    PlatformOperationListener impl = new PlatformOperationListener(listener);
    proxy.startStation(impl, impl);
  }

  @Override
  public void startStationAsync()
  {
    proxy.lease();
    proxy.startStation();
  }

  @Override
  public void killStation(IPlatformOperationListener listener) throws Exception
  {
    proxy.lease(LEASE);
    PlatformOperationListener impl = new PlatformOperationListener(listener);
    proxy.killStation(impl, impl);
  }

  @Override
  public void killStationAsync()
  {
    proxy.lease(LEASE);
    proxy.killStation();
  }

  @Override
  public void restartStation() throws Exception
  {
    proxy.lease(LEASE);
    proxy.restartStation();
  }

  @Override
  public void restartStationAsync()
  {
    proxy.lease(LEASE);
    proxy.restartStation();
  }

  @Override
  public void rebootHost() throws Exception
  {
    proxy.lease(LEASE);
    proxy.rebootHost();
  }
  
  @Override
  public BFoxProxySession getFoxSession() throws Exception
  {
    station.lease(LEASE);
    BFoxClientConnection conn = station.getClientConnection();
    // A new proxy session is built from the host, port, username and password value stored on the
    // station's client connection.
    return BFoxProxySession.make(conn.getRemoteHost(), conn.getPort(), conn.getUsername(), conn.getPassword().getValue());
  }

  @Override
  public PlatformDaemon getPlatformDaemon() throws Exception
  {
    station.lease(LEASE);
    // The platform daemon is taken from the station's BPlatformConnection mixin rather than from
    // the proxy.
    BPlatformConnection connection = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
    return connection.getPlatformDaemon();
  }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  private BNiagaraStation station;
  private BStationProxy proxy;

/////////////////////////////////////////////////////////////////
// Constants
/////////////////////////////////////////////////////////////////

  private static final int LEASE = 1;

}
