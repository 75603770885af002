/*
 * Declares the operations on one station and its host: polling and reading the station status,
 * asking whether start, restart or reboot is allowed, starting, restarting, saving, stopping and
 * killing the station, rebooting the host, and reaching its Fox proxy session and platform daemon.
 */
package javax.baja.provisioningNiagara.station;

import javax.baja.fox.BFoxProxySession;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.PlatformDaemon;
import javax.baja.sys.Context;

public interface ProvisioningStationManager
{
  public void poll(ICancelHint ch, Context cx) throws Exception;
  
  public BStationStatus getStationStatus();
  
  /**
   * Only start, restart and reboot have a can-check; save, stop and kill have none.
   */
  public boolean canStart();
  public boolean canRestart();
  public boolean canReboot();
  
  public void rebootHost() throws Exception;

  /**
   * Start, save, stop and kill each take an IPlatformOperationListener and have a no-argument
   * Async variant, while restart has only no-argument forms.
   */
  public void startStation(IPlatformOperationListener listener) throws Exception;
  public void startStationAsync() throws Exception;
  public void restartStation() throws Exception;
  public void restartStationAsync() throws Exception;
  
  public void saveStation(IPlatformOperationListener listener) throws Exception;
  public void saveStationAsync() throws Exception;
  
  public void stopStation(IPlatformOperationListener listener) throws Exception;
  public void stopStationAsync() throws Exception;

  public void killStation(IPlatformOperationListener listener) throws Exception;
  public void killStationAsync() throws Exception;
  
  public BFoxProxySession getFoxSession() throws Exception;
  
  public PlatformDaemon getPlatformDaemon() throws Exception;
}
