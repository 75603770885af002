/*
 * Manages a platform daemon session for the Niagara station it sits under and reports that
 * session's health as this component's status. getDaemonSession builds or reuses a plain or secure
 * session and connects it with the configured credentials. The session's listener callbacks then
 * feed ping health and fault state. Pings are queued on the worker one at a time and are also
 * triggered when the station's own ping times change. updateStatus combines station, provisioning
 * service, health and fatal-fault state into status bits, and a status change is passed on to
 * sibling provisioning station extensions.
 */
package com.tridium.provisioningNiagara;

import com.tridium.authn.SimpleAuthenticationClient;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.TransientExemptionApprover;
import com.tridium.platcrypto.daemon.wb.BDaemonSecureSession;
import com.tridium.platform.BIPlatformConnection;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonSSLRequiredException;
import com.tridium.platform.daemon.DaemonSessionListener;
import com.tridium.platform.daemon.NiagaraPlatformDaemon;
import com.tridium.platform.daemon.message.XmlResponseMessage;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.naming.BHost;
import javax.baja.net.HttpsConnection;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ExemptionHandler;
import javax.baja.platform.PlatformDaemon;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;
import javax.net.ssl.SSLSocketFactory;

@NiagaraProperties
({
  @NiagaraProperty(
    name = "status",
    type = "baja:Status",
    defaultValue = "BStatus.ok",
    flags = 75
  ),
  @NiagaraProperty(
    name = "faultCause",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY | Flags.TRANSIENT
  ),
  @NiagaraProperty(
    name = "port",
    type = "int",
    defaultValue = "5011"
  ),
  @NiagaraProperty(
    name = "credentials",
    type = "baja:UsernameAndPassword",
    defaultValue = "new BUsernameAndPassword()"
  ),
  @NiagaraProperty(
    name = "secure",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty
  (
    name = "health",
    type = "driver:PingHealth",
    defaultValue = "new BPingHealth()",
    flags = 65
  ),
  @NiagaraProperty(
    name = "alarmSourceInfo",
    type = "alarm:AlarmSourceInfo",
    defaultValue = "initAlarmSourceInfo()"
  ),
  @NiagaraProperty
  (
    name = "worker",
    type = "provisioningNiagara:PlatformWorker",
    defaultValue = "new BPlatformWorker()",
    flags = Flags.HIDDEN
  )

})
@NiagaraActions
({
  @NiagaraAction(name="ping", flags=Flags.ASYNC),
  @NiagaraAction(
    name="ackAlarm", parameterType="alarm:AlarmRecord",
    defaultValue="new BAlarmRecord()", returnType="baja:Boolean",
    flags=Flags.HIDDEN
  )
})
@NiagaraType(
  agent = @AgentOn(types = {"niagaraDriver:NiagaraStation"})
)
public class BPlatformConnection
    extends BDeviceExt 
    implements BIMixIn, BIPingable, DaemonSessionListener, BIPlatformConnection
{
  /*+ ------------ BEGIN COMPONENT SPI DECLARATIONS ------------ +*/

  public static final Property status = newProperty(75, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property port = newProperty(0, 5011, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public static final Property credentials = newProperty(0, new BUsernameAndPassword(), null);
  public BUsernameAndPassword getCredentials() { return (BUsernameAndPassword)get(credentials); }
  public void setCredentials(BUsernameAndPassword v) { set(credentials, v, null); }

  public static final Property secure = newProperty(0, true, null);
  public boolean getSecure() { return getBoolean(secure); }
  public void setSecure(boolean v) { setBoolean(secure, v, null); }

  public static final Property health = newProperty(65, new BPingHealth(), null);
  public BPingHealth getHealth() { return (BPingHealth)get(health); }
  public void setHealth(BPingHealth v) { set(health, v, null); }

  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  public static final Property worker = newProperty(Flags.HIDDEN, new BPlatformWorker(), null);
  public BPlatformWorker getWorker() { return (BPlatformWorker)get(worker); }
  public void setWorker(BPlatformWorker v) { set(worker, v, null); }

  public static final Action ping = newAction(Flags.ASYNC, null);
  public void ping() { invoke(ping, null, null); }

  public static final Action ackAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformConnection.class);

  /*+ ------------ END COMPONENT SPI DECLARATIONS ------------ +*/

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public String getDisplayNameInParent(Context cx)
  {
    // The display name comes from this module's lexicon key, not from the slot name.
    return Lexicon.make(TYPE.getModule(),cx).getText("PlatformConnection");
  }

  /**
   * Valid parents are NiagaraStation instances.
   */
  public boolean isParentLegal(BComponent c)
  {
    return c instanceof BNiagaraStation;
  }

  @Override
  public void started() throws Exception
  {
    // Any dynamic slot named pingTrigger is dropped before health watching starts.
    Property p = this.getProperty("pingTrigger");
    if (p != null)
    {
      this.remove(p);
    }

    // The subscriber starts watching the parent station's health, so a station ping leads to a
    // platform ping.
    healthSubscriber = new HealthSubscriber();
    // The fatal check must come before updateStatus, which adds the FAULT bit whenever the fatal
    // flag is set.
    checkFatalFault();
    updateStatus();
  }

  /**
   * Stop watching the station health
   */
  public void stopped()
  {
    if (healthSubscriber != null)
    {
      healthSubscriber.unsubscribeAll();
      healthSubscriber = null;
    }
  }

  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    if (!isRunning())
    {
      return;
    }

    // Any change to port, credentials or secure closes the current session, so the next
    // getDaemonSession call reconnects with the new settings.
    if (property == port || property == credentials || property == secure)
    {
      reset();
      if (property == secure)
      {
        // Java monitors are reentrant, so this also works when the change comes from setSecure
        // inside getDaemonSession, which already holds sessionMonitor.
        synchronized(sessionMonitor)
        {
          daemonSession = null;
        }
      }
      if (property == credentials)
      {
        // New credentials may fix an authentication fault, so the fault is cleared and status is
        // recomputed.
        clearFault();
        updateStatus();
      }
    }
    else if (property == status)
    {
      BNiagaraStation station = getNiagaraStation();
      // Each provisioning station extension on the same station recomputes its status, since it
      // may depend on this connection's status.
      for (BDeviceExt ext : station.getDeviceExts())
      {
        if (ext instanceof BProvisioningStationExt)
        {
          try
          {
            ext.updateStatus();
          } catch(Throwable e)
          {
            // A failure in one extension is printed and does not stop the others from updating.
            e.printStackTrace();
          }
        }
      }
    }
  } 

  
  public IFuture post(Action action, BValue argument, Context c) 
  {
    if (action == ping)
    {
      synchronized (sessionMonitor)
      {
        // At most one ping is queued at a time; while pingActive is true a new ping request is
        // dropped and null is returned.
        if (pingActive)
        {
          return null;
        }
        else
        {
          pingActive = true;
          // The invocation is run later by the worker, which ends in doPing, whose finally block
          // clears pingActive.
          return getWorker().postAsync(new Invocation(this, ping, null, null));
        }
      }
    }
    else
    {
      return super.post(action, argument, c);
    }
  }

  /**
   * Ping just ensures we can establish a session with the platform
   */
  public void doPing()
  {
    try
    {
      // A stopped, fatally faulted or disabled connection skips the ping, but the finally block
      // still releases the ping flag.
      if (!isRunning() || isFatalFault() || isDisabled())
      {
        return;
      }

      try
      {
        getDaemonSession();
        if (daemonSession != null)
        {
          daemonSession.connect();
          // Sending an empty message batch exercises the live connection. Failures are ignored
          // here because health changes arrive through the listener callbacks that connect
          // registers.
          daemonSession.sendMessages(new XmlResponseMessage[]{}, BDaemonSession.DEFAULT_TIMEOUT);
        }
      }
      catch(Exception ignore)
      {
      }
    }
    finally
    {
      synchronized (sessionMonitor)
      {
        pingActive = false;
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // BIPingable
  ////////////////////////////////////////////////////////////////

  public BPingMonitor getMonitor()
  {
    return getNetwork().getMonitor(); 
  }

  public void pingOk()
  {
    // Health and fault are changed only while the parent station is running, and status is
    // recomputed only when it was down.
    if (getDevice().isRunning())
    {
      getHealth().pingOk();
      clearFault();
      if (getStatus().isDown())
      {
        updateStatus();
      }
    }
  }

  public void pingFail(String cause)
  {
    getHealth().pingFail(cause);
  }

  public BBoolean doAckAlarm(BAlarmRecord ackRequest)
  {
    return getHealth().doAckAlarm(ackRequest);
  }

  private static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    // The alarm source name joins the display names of the three nearest ancestors.
    asi.setSourceName(BFormat.make("%parent.parent.parent.displayName% %parent.parent.displayName% %parent.displayName%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(driver:pingFail)%"));
    asi.setToNormalText(BFormat.make("%lexicon(driver:pingSuccess)%"));
    return asi;
  }


////////////////////////////////////////////////////////////////
// Status and fault management
////////////////////////////////////////////////////////////////

  public final boolean isDown()
  {
    return getStatus().isDown();
  }

  public final boolean isDisabled()
  {
    return getStatus().isDisabled();
  }

  public final boolean isFault()
  {
    return getStatus().isFault();
  }

  protected void setFault(String cause)
  {
    // Only the first cause is recorded; while already faulted, later causes are ignored.
    if (!getStatus().isFault())
    {
      int bits = getStatus().getBits();
      bits |= BStatus.FAULT;
      setFaultCause(cause);
      setStatus(BStatus.make(bits)); 
    }
  }

  protected void clearFault()
  {
    // The fault is kept while a fatal fault is flagged or the parent station is itself in fault.
    if (!fatalFault() && getStatus().isFault() && !getNiagaraStation().isFault())
    {
      int bits = getStatus().getBits();
      bits &= ~BStatus.FAULT;
      setFaultCause("");
      setStatus(BStatus.make(bits));
    }
  }

  public final boolean isUnoperational()
  {
    return isFatalFault() || isFault() || isDisabled();
  }

  public final boolean isFatalFault()
  {
    return fatalFault();
  }

  private void checkFatalFault()
  {
    if (fatalFault())
    {
      return;
    }
    // The checks run in order and stop at the first failure, which sets both the fatal flag and
    // its cause. A missing provisioning network service is not fatal here, though updateStatus
    // treats it as a fault.
    try
    {
      BProvisioningNiagaraNetworkExt nwExt = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      if (nwExt.isFatalFault())
      {
        fatalFault(true);
        setFaultCause("Network extension fault: " + nwExt.getFaultCause());
        return;
      }
    } catch (ServiceNotFoundException e) {}

    if (getNiagaraStation() == null)
    {
      fatalFault(true);
      setFaultCause("Not under NiagaraStation");
      return;
    }
    if (getNiagaraStation().isFatalFault())
    {
      fatalFault(true);
      setFaultCause("Device fault: " + getNiagaraStation().getFaultCause());
      return;
    }
    if (getNiagaraNetwork() == null)
    {
      fatalFault(true);
      setFaultCause("Not under NiagaraNetwork");
      return;
    }
    if (getNiagaraNetwork().isFatalFault())
    {
      fatalFault(true);
      setFaultCause("Network fault: " + getNiagaraNetwork().getFaultCause());
    }
  }

////////////////////////////////////////////////////////////////
// Session Management
////////////////////////////////////////////////////////////////

  public BNiagaraStation getNiagaraStation()
  {
    return (BNiagaraStation)getDevice();
  }

  public BNiagaraNetwork getNiagaraNetwork()
  {
    return (BNiagaraNetwork) getNetwork();
  }

  public BDaemonSession getDaemonSession() throws Exception
  {
    // Returns null rather than throwing when the connection is not usable.
    if (!isRunning() || isFatalFault() || isDisabled())
    {
      return null;
    }
    synchronized(sessionMonitor)
    {
      if (daemonSession != null)
      {
        // check host change or baja:Station bootstrap/HTTPS state change
        if (!getNiagaraStation().getRemoteHost().equals(daemonSession.getHost()) ||
            getNiagaraStation().getBootstrap() != bootstrap)
        {
          reset();
        }
      }

      if (daemonSession == null)
      {
        BHost host = getNiagaraStation().getRemoteHost();
        try
        {
          daemonSession = makeDaemonSession(host, getPort(), getSecure());
          connect(daemonSession);
        }
        catch (DaemonSSLRequiredException e)
        {
          // host requires SSL: retry with a secure session and adopt the port from the redirect
          Integer newPort = getSSLPort(e.getNewLocation());
          daemonSession = makeDaemonSession(host, newPort, true);
          connect(daemonSession);
          // keep the connected session from the reset that the property changes make
          BDaemonSession session = daemonSession;
          daemonSession = null;
          setSecure(true);
          setPort(newPort);
          daemonSession = session;
        }
        catch (AuthenticationException ae)
        {
          // An authentication failure leaves no session and returns null instead of throwing; the
          // fault itself is set by sessionConnectionError.
          logger.info(() -> String.format("Unable to authenticate with host %s, port %d", host, getPort()));
          daemonSession = null;
        }
        catch (Exception e)
        {
          // Any other failure drops the partly built session before rethrowing, so the next call
          // starts again from scratch.
          daemonSession = null;
          throw e;
        }
      }
      return daemonSession;
    }
  }

  /**
   * Helper method to retrieve a BDaemonSession or BDaemonSecureSession, depending on the secure setting.
   */
  private BDaemonSession makeDaemonSession(BHost host, int port, boolean secure)
    throws Exception
  {
    // This value is compared in getDaemonSession to detect a bootstrap change that requires a new
    // session.
    bootstrap = getNiagaraStation().getBootstrap();   //capture for use with future HTTPS compatibility queries

    SSLSocketFactory factory = null;

    //set factory if using HTTPS connection
    if (bootstrap)
    {
      try
      {
        factory = AccessController.doPrivileged((PrivilegedExceptionAction<SSLSocketFactory>) () -> {
          SSLSocketFactory sslSocketFactory = (SSLSocketFactory) HttpsConnection.getDefaultSocketFactory();

          // if the factory handles exemptions, give it a transient exemption approver
          if (sslSocketFactory instanceof ExemptionHandler) {
            ((ExemptionHandler) sslSocketFactory).setExemptionApprover(new TransientExemptionApprover());
          }

          return sslSocketFactory;
        });
      }
      catch (PrivilegedActionException e)
      {
        // The checked exception from the privileged block is unwrapped and rethrown to the caller.
        throw e.getException();
      }
    }

    if (secure)
    {
      BDaemonSecureSession session = (BDaemonSecureSession)BDaemonSecureSession.make(host, port);
      session.setSSLSocketFactory(factory);
      return session;
    }
    return BDaemonSession.make(host, port);
  }

  /**
   * Get the SSL port from the HTTP redirect location.
   */
  private Integer getSSLPort(String newLocation) {
    // Any failed or non-matching parse falls back to the default platform port.
    Integer port = 5011;
    try
    {
      // extract the port between the last ':' and the trailing character of an https location
      if (newLocation != null)
      {
        if (newLocation.length() < MAX_HOST_LENGTH)
        {
          if (newLocation.startsWith("https://"))
          {
            int lastIdx = newLocation.lastIndexOf(":");
            if (lastIdx > 0)
            {
              return Integer.valueOf(newLocation.substring(lastIdx + 1, newLocation.length() - 1));
            }
          }
        }
      }
    }
    catch(Exception ignore) {}
    return port;
  }

  private void connect(BDaemonSession session) throws Exception
  {
    //We need the password in clear text.
    BUsernameAndPassword credentials = this.getCredentials();
    BUsernameAndPassword genericCredentials = new BUsernameAndPassword(credentials.getUsername(),
      AccessController.doPrivileged((PrivilegedAction<String>)credentials.getPassword()::getValue));
    // Both callers assign daemonSession just before this call, so the field and the argument are
    // the same session. Adding this object as a listener is what routes connect results to the
    // session callbacks below.
    daemonSession.addListener(this);
    daemonSession.setCredentials(genericCredentials, true);
    daemonSession.setAuthenticationClient(new SimpleAuthenticationClient(genericCredentials));
    daemonSession.connect();
  }

  public PlatformDaemon getPlatformDaemon() throws Exception
  {
    // If no session is available, a null session is passed through to the platform daemon factory.
    return NiagaraPlatformDaemon.make(getDaemonSession(), null);
  }

  public void reset()
  {
    // Errors while closing are ignored, and the field is always cleared, so the next
    // getDaemonSession call builds a new session.
    if (daemonSession != null)
    {
      try
      {
        daemonSession.removeListener(this);
        daemonSession.close();
      }
      catch(Exception ignore) {}
    }
    daemonSession = null;
  }

  public void sessionConnected(BDaemonSession session)
  {
    pingOk();
  }

  public void sessionDisconnected(BDaemonSession session)
  {
    if (getStatus().isDisabled())
    {
      return;
    }

    // A disconnect marks health down unless the connection is disabled, so a disabled station does
    // not show as down.
    getHealth().setDown(true);
    updateStatus();
  }

  public void sessionConnectionError(BDaemonSession session, Throwable cause)
  {
    if (getStatus().isDisabled())
    {
      return;
    }
    logger.log(Level.FINE, "Session connection error", cause);

    // Authentication and fatal connect errors count both as a failed ping and as a fault. Other
    // errors clear any fault and only fail the ping, so the result is a down status without a
    // fault.
    if (cause instanceof AuthenticationException)
    {
      pingFail("Authentication Failed");
      setFault("Authentication Failed");
    }
    else if (cause instanceof BDaemonSession.DaemonConnectException)
    {
      BDaemonSession.DaemonConnectException dce = (BDaemonSession.DaemonConnectException)cause;
      if(dce.isFatal()) //only set fault on fatal connection errors
      {
        pingFail(cause.toString());
        setFault(cause.toString());
      }
      else
      {
        //do nothing on non-fatal errors. 
      }
    }
    else
    {
      clearFault();
      pingFail(cause.toString());
    }
  }

////////////////////////////////////////////////////////////////
// Status
////////////////////////////////////////////////////////////////

  public void updateStatus()
  {
    // Work starts from the current bits, so a FAULT bit set earlier stays set here; only
    // clearFault removes it.
    int newStatus = getStatus().getBits();
    BNiagaraStation station = getNiagaraStation();

    if (station == null)
    {
      this.fatalFault(true);
      setFaultCause("Not under NiagaraStation");
    }
    //username is needed for authentication
    if (getCredentials().getUsername().trim().length() == 0)
    {
      newStatus |= BStatus.FAULT;
      setFaultCause("Missing user name");
    }

    // Set disabled status bit.
    BStatus device = station == null ? BStatus.ok : station.getStatus();
    BProvisioningNiagaraNetworkExt nwExt = null;
    try
    {
      nwExt = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
    }
    catch(ServiceNotFoundException e)  {} // ignored
    BStatus prov = nwExt == null ? BStatus.ok : nwExt.getStatus();
    // If either the station or the provisioning service is disabled, this connection is disabled
    // too. For example, a disabled station sets DISABLED even when the service is ok.
    if (device.isDisabled() || prov.isDisabled())
    {
      newStatus |= BStatus.DISABLED;
    }
    else
    {
      newStatus &= ~BStatus.DISABLED;
    }

    if (getHealth().inFailure())
    {
      newStatus |= BStatus.DOWN;
    }
    else
    {
      newStatus &= ~BStatus.DOWN;
    }


    if (fatalFault())
    {
      newStatus |= BStatus.FAULT;
    }
    else
    {
      if (nwExt == null)
      {
        newStatus |= BStatus.FAULT;
        setFaultCause("No niagara provisioning network extension");
      }
      else
      {
        if (device.isFault())
        {
          newStatus |= BStatus.FAULT;
          setFaultCause("Device fault: " + getNiagaraStation().getFaultCause());
        }
      }
    }

    // oldStatus starts at -1, which never equals a real set of bits, so the first call always
    // writes status.
    if (oldStatus == newStatus)
    {
      return;
    }
    setStatus(BStatus.make(newStatus));
    oldStatus = newStatus;
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // alarm source lookup
    if (id == 502)
    {
      return alarmSupport;
    }
    return super.fw(id, a, b, c, d);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  // One shared icon is used for every instance.
  private static final BIcon icon = BIcon.std("connection.png");

  // Bit 0 of the private flags word records a fatal fault.
  static final int FATAL_FAULT = 1 << 0;

  private boolean fatalFault()
  {
    return (flags & FATAL_FAULT) != 0;
  }

  private void fatalFault(boolean b)
  {
    if (b)
    {
      flags |= FATAL_FAULT;
    }
    else
    {
      flags &= ~FATAL_FAULT;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BDaemonSession daemonSession = null;
  // Lock used around session creation, the secure-change reset and the ping-in-progress flag.
  private final Object sessionMonitor = new Object();
  private int flags = 0;
  // Last status bits written by updateStatus, used to skip writing the same status again.
  private int oldStatus = -1;
  // True from when a ping is queued until doPing finishes.
  private boolean pingActive = false;
  private HealthSubscriber healthSubscriber = null;

  private boolean bootstrap = false;  //if true this connection is using an HTTP(S) Bootstrap

  private class HealthSubscriber
      extends Subscriber
  {
    public HealthSubscriber()
    {
      // The station is subscribed at depth 1, so its health property changes reach event.
      subscribe(getNiagaraStation(), 1);
      // The starting times serve as a baseline, so only a later change to either time triggers a
      // ping.
      this.lastFailTime = getNiagaraStation().getHealth().getLastFailTime();
      this.lastOkTime = getNiagaraStation().getHealth().getLastOkTime();
    }

    public void event(BComponentEvent event)
    {
      if (event.getId() == BComponentEvent.PROPERTY_CHANGED)
      {
        if (event.getSlot().asProperty() == BNiagaraStation.health)
        {
          BPingHealth health = (BPingHealth)event.getValue();
          // A ping is requested only when the station's last fail or last ok time actually moves,
          // not on every change to the health value.
          if (!health.getLastFailTime().equals(lastFailTime) || !health.getLastOkTime().equals(lastOkTime))
          {
            lastFailTime = health.getLastFailTime();
            lastOkTime = health.getLastOkTime();
            ping();
          }
        }
      }
    }

    private BAbsTime lastFailTime;
    private BAbsTime lastOkTime;
  }

  // Returned by fw for the alarm source lookup, so alarms from this component go through
  // AlarmSupport.
  private AlarmSupport alarmSupport = new AlarmSupport(this, "");

  private static final Logger logger = Logger.getLogger("provisioningNiagara");
  // Redirect locations of this many characters or more are not parsed, and the default port is
  // used.
  private static final int MAX_HOST_LENGTH = 2000; //max size of location host check
}
