/*
 * Reboots the host of a Niagara station through its platform connection and waits for the platform
 * daemon to come back. If the connection is not operational, the step fails at once. Otherwise the
 * host and the current session timestamp are saved, and a fresh uncached daemon session is made
 * (secure through a reflective platCrypto lookup, or plain). The step then sends the reboot
 * request and resets the connection. It polls every five seconds until the daemon reports a
 * different session timestamp, and throws CanceledException if the cancel hint fires first.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BHost;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BRebootJobStep is a device job step that reboots the station's host and waits
 * until its platform daemon can be reached again.
 *
 */
public class BRebootJobStep extends BDeviceJobStep implements ICancelHint
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BRebootJobStep.class);
  
  @Override
  public void doRun(BBatchJobService service, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op) throws Exception
  {
    // The device must be a Niagara station with a platform connection mix-in, or these casts fail.
    BNiagaraStation station = (BNiagaraStation) device;
    BPlatformConnection platformConn = (BPlatformConnection) station.getMixIn(BPlatformConnection.TYPE);
    if (platformConn.isUnoperational())
    {
      // The message gets the station's display name and the connection status as arguments.
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnoperational", new String[]{ station.getDisplayName(null), BFormat.getEncodedPattern(platformConn.getStatus()) });
      details.complete(BJobState.failed);
      return;
    }
    
    // initialize everything for reconnect
    BHost host = platformConn.getDaemonSession().getHost();
    // Built before the reboot, and without the cache, so polling uses its own new connection and
    // not the one that is about to be reset.
    BDaemonSession daemonSession = null;
    // Saved before the reboot; a different timestamp later shows the daemon has restarted.
    String oldTimeStamp = platformConn.getDaemonSession().getHostProperties().getSessionTimestamp();
    
    if (platformConn.getSecure())
    {
      // Found by type name at runtime, so the step still works for plain connections when
      // platCrypto is not installed.
      Class secureSessionClass = getSecureSessionClass();
      if (secureSessionClass == null)
      {
        // The connection's secure flag is cleared and then the exception ends the step.
        platformConn.setSecure(false);
        throw new BajaRuntimeException("PlatCrypto module required for secure communication.");
      }
      if (secureSessionClass != null) daemonSession = getSecureSessionIgnoringCache(secureSessionClass, platformConn.getNiagaraStation().getRemoteHost(), platformConn.getPort());
    }
    else
    {
      daemonSession = BDaemonSession.makeIgnoringCache(platformConn.getNiagaraStation().getRemoteHost(), platformConn.getPort(), null);
    }
    
    // send the reboot command and reset the platform connection
    details.start("provisioningNiagara", "AbstractSoftwareStep.rebooting", host.toString(op));
    // The reboot goes through the old session, which is then reset; only after that does
    // reconnecting start.
    platformConn.getDaemonSession().sendRebootRequest();
    platformConn.reset();
    details.endSuccess();
    
    // start trying to reconnect
    details.start("provisioningNiagara", "AbstractSoftwareStep.reconnect", host.toString(op));
    
    // The loop runs until this hint reports canceled; its message names the station as a reboot
    // timeout.
    ICancelHint timeout = BStationProxy.rebootCancelHint(details, new LocalizableRuntimeException("provisioningNiagara", "ProvisioningJob.stationRebootTimeout", new Object[]{station.getDisplayName(null)}));
    while (!timeout.isCanceled())
    {
      // Only SocketException means "not up yet" and leads to a retry; any other exception leaves
      // the loop and fails the step.
      try
      {
        daemonSession.setCredentials(platformConn.getCredentials(), true);
        // Each connect and host-properties request waits at most 5000 ms.
        daemonSession.connect(5000);
        daemonSession.reloadHostProperties(5000);
        String newTimeStamp = daemonSession.getHostProperties(5000).getSessionTimestamp();
        // The same timestamp means the daemon that answered is still the pre-reboot one, so the
        // step sleeps five seconds and polls again.
        if (newTimeStamp.equals(oldTimeStamp))
        {
          // same session, host has not finished rebooting, retry connect
          try
          {
            Thread.sleep(5000);
          }
          catch (Exception e)
          {
            // just in case
          }
        }
        else
        {
          // we have a new connection
          platformConn.getDaemonSession().reloadHostProperties(); // session timestamp changed
          // Closes the reconnect sub-step that was started before the loop.
          details.endSuccess(); // reconnect endSuccess
          break;
        }
      }
      catch (SocketException e)
      {
        // host isn't up yet
        try
        {
          Thread.sleep(5000);
        }
        catch (Exception e2)
        {
          // just in case
        }
      }
    }
    // Reached after a successful break only if the hint is still not canceled; otherwise the step
    // ends as canceled.
    if (timeout.isCanceled()) throw new CanceledException();
  }
  
  private BDaemonSession getSecureSessionIgnoringCache(Class sessionClass, BHost remoteHost, Integer port) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
  {
    // Looks up the static makeIgnoringCache(BHost, int, String[]) factory on the secure session
    // class.
    java.lang.reflect.Method m = sessionClass.getMethod("makeIgnoringCache", new Class[]{ BHost.class, int.class, String[].class });
    // The receiver is ignored for a static method, the Integer port is unboxed to int by
    // reflection, and the third argument is null.
    return (BDaemonSession) m.invoke(sessionClass, new Object[]{ remoteHost, port, null });
  }
  
  private Class getSecureSessionClass()
  {
    try
    {
      // A missing type, or any exception during lookup, gives null, which means secure sessions
      // are unavailable.
      Type secureSessionType = Sys.getType("platCrypto:DaemonSecureSession");
      if (secureSessionType == null) return null;
      else return secureSessionType.getTypeClass();
    }
    catch (Exception e)
    {
      // do nothing - secure session type is not available
      return null;
    }
  }
  
  @Override
  public BIcon getIcon()
  {
    return BRebootJobStep.icon;
  }

  @Override
  public String toString(Context cx)
  {
    return getLexicon().getText("RebootJobStep.displayName");
  }
  
  /**
   * One icon instance is shared by all reboot steps.
   */
  private final static BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");
}
