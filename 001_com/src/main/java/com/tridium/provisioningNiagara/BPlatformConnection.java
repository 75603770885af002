/*
 * Keeps a platform daemon session to the remote host of the parent Niagara station and tracks
 * whether that host can be reached, as a pingable device extension with its own status, fault
 * cause, health and alarm support. The ping action is posted to this component's own worker.
 * There, doPing builds or reuses the session through getDaemonSession and sends an empty message
 * batch, and the session's listener callbacks then drive pingOk, pingFail and the fault updates.
 * updateStatus rebuilds the status bits from the station, the provisioning network extension
 * service, the ping health and a private fatal-fault flag; each status change makes sibling
 * BProvisioningStationExt components refresh theirs. A subscriber on the station's health triggers
 * a ping whenever the station's last ok or last fail time changes, and sessionMonitor guards
 * session creation and the ping-in-progress flag.
 */
package com.tridium.provisioningNiagara;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonSSLRequiredException;
import com.tridium.platform.daemon.DaemonSessionListener;
import com.tridium.platform.daemon.NiagaraPlatformDaemon;
import com.tridium.platform.daemon.message.XmlResponseMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingHealth;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.naming.BHost;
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
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

/**
 * Legal only under a BNiagaraStation; the station and network come from the device extension's
 * getDevice and getNetwork, cast to the Niagara types.
 */
public class BPlatformConnection
        extends BDeviceExt
        implements BIMixIn, BIPingable, DaemonSessionListener {

    public BStatus getStatus() { return (BStatus)get(status); }
    public void setStatus(BStatus v) { set(status, v, null); }

    public String getFaultCause() { return getString(faultCause); }
    public void setFaultCause(String v) { setString(faultCause, v, null); }

    public int getPort() { return getInt(port); }
    public void setPort(int v) { setInt(port, v, null); }

    public BUsernameAndPassword getCredentials() { return (BUsernameAndPassword)get(credentials); }
    public void setCredentials(BUsernameAndPassword v) { set(credentials, v, null); }

    public boolean getSecure() { return getBoolean(secure); }
    public void setSecure(boolean v) { setBoolean(secure, v, null); }

    public BPingHealth getHealth() { return (BPingHealth)get(health); }
    public void setHealth(BPingHealth v) { set(BPlatformConnection.health, v, null); }

    public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
    public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

    public BPlatformWorker getWorker() { return (BPlatformWorker)get(worker); }
    public void setWorker(BPlatformWorker v) { set(BPlatformConnection.worker, v, null); }

    public void ping() { invoke(ping, null, null); }
    public BBoolean ackAlarm(BAlarmRecord record) { return (BBoolean)invoke(ackAlarm, record, null); }

    public Type getType() { return TYPE; }

    public String getDisplayNameInParent(Context cx)
    {
        Lexicon lx = Lexicon.make(BPlatformConnection.TYPE.getModule(), cx);
        return lx.getText("PlatformConnection");
    }


    public boolean isParentLegal(BComponent parent) { return parent instanceof BNiagaraStation; }

    /**
     * Steps run in a fixed order: the health subscriber, then SSL support, which may force secure
     * off, then checkFatalFault, whose flag updateStatus reads when it builds the status bits.
     */
    public void started() throws Exception
    {
        // A leftover dynamic pingTrigger property is removed if present; nothing happens when it
        // is absent.
        Property trigger = getProperty("pingTrigger");
        if (trigger != null)
            remove(trigger);
        healthSubscriber = new HealthSubscriber(this);
        checkSSLSupport();
        checkFatalFault();
        updateStatus();
    }

    /**
     * Dropping the station subscription stops station health changes from posting pings to a
     * stopped connection.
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
        // Property changes made while not running cause no reset and no status work.
        if (!isRunning())
            return;

        // Any change to how the daemon is reached drops the current session, so the next
        // getDaemonSession builds a new one with the new settings.
        if (property == port || property == credentials || property == secure)
        {
            reset();
            if (property == secure)
                synchronized (sessionMonitor)
                {
                    daemonSession = null;
                }
            if (property == credentials)
            {
                // A new user name may remove the Missing user name fault, so the fault is cleared
                // (unless a fatal or station fault blocks it) and the status is rebuilt.
                clearFault();
                updateStatus();
            }
        } else
        if (property == status)
        {
            // Every BProvisioningStationExt on the same station recomputes its own status; a
            // failure in one is printed and the loop goes on to the next.
            BDeviceExt devices[] = getNiagaraStation().getDeviceExts();
            for (int i = 0; i < devices.length; i++)
                if (devices[i] instanceof BProvisioningStationExt)
                    try
                    {
                        devices[i].updateStatus();
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }

        }
    }

    /**
     * Coalesces pings: while one is queued or running, further ping posts return null and do
     * nothing. The invocation runs doPing on this component's BPlatformWorker, and the returned
     * future is what postAsync gives, which for BPlatformWorker is null.
     */
    public IFuture post(Action action, BValue argument, Context cx)
    {
        if (action == ping)
        {
            synchronized (sessionMonitor)
            {
                if (pingActive)
                    return null;
                pingActive = true;
                return getWorker().postAsync(new Invocation(this, BPlatformConnection.ping, null, null));
            }
        } else
        {
            return super.post(action, argument, cx);
        }
    }

    /**
     * Runs on the worker thread; pingActive is reset in the finally block on every path, including
     * the early returns, so the next ping post is accepted.
     */
    public void doPing()
    {
        try
        {
            if (!isRunning())
                return;
            // A fatal fault, a fault or a disabled status skips any contact with the daemon.
            if (isUnoperational())
                return;
            try
            {
                // Builds and connects a session if none exists; it may leave daemonSession null,
                // for example after an authentication failure, which skips the exchange below.
                getDaemonSession();
                if (daemonSession != null)
                {
                    daemonSession.connect();
                    // An empty batch with the default timeout only exercises the connection;
                    // exceptions are swallowed here, and health and fault changes arrive through
                    // the DaemonSessionListener callbacks registered in connect.
                    daemonSession.sendMessages(new XmlResponseMessage[0], BDaemonSession.DEFAULT_TIMEOUT);
                }
            }
            catch (Exception e) { }
        }
        finally
        {
            synchronized (sessionMonitor)
            {
                pingActive = false;
            }
        }
    }

    public BPingMonitor getMonitor()
    {
        return getNetwork().getMonitor();
    }

    /**
     * Acts only while the parent station runs; after the health records success, any non-fatal
     * fault is cleared and a down status is recomputed so the down bit follows the health.
     */
    public void pingOk()
    {
        if (getDevice().isRunning())
        {
            getHealth().pingOk();
            clearFault();
            if (getStatus().isDown())
                updateStatus();
        }
    }

    public void pingFail(String reason)
    {
        getHealth().pingFail(reason);
    }

    public BBoolean doAckAlarm(BAlarmRecord alarm)
    {
        return getHealth().doAckAlarm(alarm);
    }

    /**
     * The source name joins the display names of the three ancestors above this extension; the
     * offnormal and normal texts are the driver lexicon ping texts.
     */
    private static BAlarmSourceInfo initAlarmSourceInfo()
    {
        BAlarmSourceInfo alarmSourceInfo = new BAlarmSourceInfo();
        alarmSourceInfo.setSourceName(BFormat.make("%parent.parent.parent.displayName% %parent.parent.displayName% %parent.displayName%"));
        alarmSourceInfo.setToOffnormalText(BFormat.make("%lexicon(driver:pingFail)%"));
        alarmSourceInfo.setToNormalText(BFormat.make("%lexicon(driver:pingSuccess)%"));
        return alarmSourceInfo;
    }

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

    /**
     * Sets bit 2 and the reason only when not already faulted, so the first reason is kept.
     * Example: bits 0 become 2 with the cause set, and a second call with another reason changes
     * nothing.
     */
    protected void setFault(String reason)
    {
        if (!getStatus().isFault())
        {
            int status = getStatus().getBits();
            status |= 2;
            setFaultCause(reason);
            setStatus(BStatus.make(status));
        }
    }

    /**
     * Clears bit 2 and the cause unless the fatal-fault flag is set or the parent station is
     * itself faulted; -3 keeps every bit except 2. Example: bits 6 become 4.
     */
    protected void clearFault()
    {
        if (!fatalFault() && getStatus().isFault() && !getNiagaraStation().isFault())
        {
            int status = getStatus().getBits();
            status &= -3;
            setFaultCause("");
            setStatus(BStatus.make(status));
        }
    }

    /**
     * doPing uses this to skip contacting the daemon when any of the three conditions holds.
     */
    public final boolean isUnoperational()
    {
        return isFatalFault() || isFault() || isDisabled();
    }

    public final boolean isFatalFault()
    {
        return fatalFault();
    }

    /**
     * Sets the fatal-fault flag and its cause from the first problem found, in this order: the
     * network extension service is fatally faulted, no parent station, the station is fatally
     * faulted, no parent network, the network is fatally faulted. It returns at once if the flag
     * is already set, so the first cause stays. A missing network extension service is ignored
     * here, and updateStatus reports it as a plain fault.
     */
    private void checkFatalFault()
    {
        if (fatalFault())
            return;
        try
        {
            BProvisioningNiagaraNetworkExt networkExt = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
            if (networkExt.isFatalFault())
            {
                fatalFault(true);
                setFaultCause((new StringBuffer()).append("Network extension fault: ").append(networkExt.getFaultCause()).toString());
                return;
            }
        }
        catch (ServiceNotFoundException e) { }
        if (getNiagaraStation() == null)
        {
            fatalFault(true);
            setFaultCause("Not under NiagaraStation");
            return;
        }
        if (getNiagaraStation().isFatalFault())
        {
            fatalFault(true);
            setFaultCause((new StringBuffer()).append("Device fault: ").append(getNiagaraStation().getFaultCause()).toString());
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
            setFaultCause((new StringBuffer()).append("Network fault: ").append(getNiagaraNetwork().getFaultCause()).toString());
            return;
        } else
        {
            return;
        }
    }

    public BNiagaraStation getNiagaraStation()
    {
        return (BNiagaraStation)getDevice();
    }

    public BNiagaraNetwork getNiagaraNetwork()
    {
        return (BNiagaraNetwork)getNetwork();
    }

    /**
     * Returns the cached session, or builds and connects a new one when none exists or when the
     * station's remote host no longer matches the session's host. It returns null when stopped or
     * when authentication fails; other connection errors leave the field null and are rethrown.
     */
    public BDaemonSession getDaemonSession()
            throws Exception
    {
        if (!isRunning())
            return null;
        synchronized (sessionMonitor)
        {
            if (daemonSession != null && !getNiagaraStation().getRemoteHost().equals(daemonSession.getHost()))
                reset();
            if (daemonSession == null)
            {
                BHost remoteHost = getNiagaraStation().getRemoteHost();
                try
                {
                    if (getSecure())
                    {
                        // The secure session type lives in the platCrypto module and is reached by
                        // reflection; when it is missing, secure is switched off and the call
                        // fails.
                        Class secureSessionClass = getSecureSessionClass();
                        if (secureSessionClass == null)
                        {
                            setSecure(false);
                            throw new BajaRuntimeException("PlatCrypto module required for secure communication.");
                        }
                        if (secureSessionClass != null)
                            daemonSession = getSecureSession(secureSessionClass, remoteHost, getPort());
                    } else
                    {
                        daemonSession = BDaemonSession.make(remoteHost, getPort());
                    }
                    connect(daemonSession);
                }
                catch (DaemonSSLRequiredException ex)
                {
                    // The daemon demanded SSL, so the session is rebuilt as a secure one on the
                    // port taken from the redirect location, and the secure and port properties
                    // are updated to match.
                    if (getSecureSessionClass() == null)
                    {
                        daemonSession = null;
                        throw new BajaRuntimeException("PlatCrypto module required for secure communication.");
                    }
                    Integer port = getSSLPort(ex.getNewLocation());
                    daemonSession = getSecureSession(getSecureSessionClass(), remoteHost, port);
                    connect(daemonSession);
                    // keep the connected session from the reset that the property changes make
                    BDaemonSession session = daemonSession;
                    // setSecure and setPort call changed(), which calls reset(); with the field
                    // null, reset has nothing to detach, so the listener added by connect stays on
                    // the new session. changed() takes sessionMonitor again for secure, which
                    // works because Java monitors are reentrant on the same thread.
                    daemonSession = null;
                    setSecure(true);
                    if (port != null)
                        setPort(port);
                    daemonSession = session;
                }
                catch (AuthenticationException ex)
                {
                    // An authentication failure yields a null session rather than an exception, so
                    // doPing skips the exchange.
                    daemonSession = null;
                }
                catch (Exception ex)
                {
                    daemonSession = null;
                    throw ex;
                }
            }
            return daemonSession;
        }
    }

    private Integer getSSLPort(String url)
    {
        try
        {
            if (url != null && url.length() < MAX_HOST_LENGTH && url.startsWith("https://"))
            {
                int colon = url.lastIndexOf(":");
                if (colon > 0)
                    return Integer.valueOf(url.substring(colon + 1, url.length() - 1));
            }
        }
        catch (Exception ignore) { }
        return Integer.valueOf(5011);
    }

    /**
     * Works on the daemonSession field, which callers assign before calling; this object is
     * registered as listener before connecting so that connect-time callbacks reach it.
     */
    private void connect(BDaemonSession session)
            throws Exception
    {
        daemonSession.addListener(this);
        daemonSession.setCredentials(getCredentials(), true);
        daemonSession.connect();
    }

    /**
     * Shows the secure property only when the platCrypto secure session type loads; otherwise it
     * is hidden and forced off.
     */
    private void checkSSLSupport()
    {
        boolean hasSSLSupport = getSecureSessionClass() != null;
        if (hasSSLSupport)
            showProperty(BPlatformConnection.secure);
        else
        {
            hideProperty(BPlatformConnection.secure);
            setSecure(false);
        }
    }

    // flag bits 1 and 4 are set to hide the property and cleared to show it again
    private void hideProperty(Property p)
    {
        int flags = getFlags(p);
        flags |= 1 | 4;
        setFlags(p, flags);
    }

    private void showProperty(Property p)
    {
        int flags = getFlags(p);
        flags &= ~(1 | 4);
        setFlags(p, flags);
    }

    /**
     * Calls the static make(BHost, int, String[]) of the loaded class by reflection with null for
     * the string array; Method.invoke unboxes the Integer port.
     */
    private BDaemonSession getSecureSession(Class secureSessionClass, BHost host, Integer port)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        Method m = secureSessionClass.getMethod("make", BHost.class, Integer.TYPE, String[].class);
        return (BDaemonSession)m.invoke(secureSessionClass, new Object[] {
                host, port, null
        });
    }

    /**
     * Returns null when the type lookup gives null or throws, which every caller reads as no SSL
     * support.
     */
    private Class getSecureSessionClass()
    {
        try
        {
            Type t = Sys.getType("platCrypto:DaemonSecureSession");
            if (t == null)
                return null;
            else
                return t.getTypeClass();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * May be handed a null session when this connection is stopped or authentication failed.
     */
    public PlatformDaemon getPlatformDaemon()
            throws Exception
    {
        return NiagaraPlatformDaemon.make(getDaemonSession(), null);
    }

    /**
     * Detaches this listener from the old session, ignoring any error, and always clears the field
     * so the next getDaemonSession starts over; it takes no lock itself.
     */
    public void reset()
    {
        if (daemonSession != null)
        {
            try
            {
                daemonSession.removeListener(this);
            }
            catch (Exception e) { }
        }
        daemonSession = null;
    }

    public void sessionConnected(BDaemonSession session)
    {
        pingOk();
    }

    /**
     * Marks the health down and recomputes the status, which sets bit 4 while the health reports
     * failure.
     */
    public void sessionDisconnected(BDaemonSession session)
    {
        getHealth().setDown(true);
        updateStatus();
    }

    /**
     * An authentication error faults the connection as well as failing the ping. Any other error
     * first clears a non-fatal fault, such as an earlier authentication fault, and then records
     * the ping failure.
     */
    public void sessionConnectionError(BDaemonSession session, Throwable t)
    {
        if (t instanceof AuthenticationException)
        {
            pingFail("Authentication Failed");
            setFault("Authentication Failed");
        } else
        {
            clearFault();
            pingFail(t.toString());
        }
    }

    /**
     * Rebuilds the status from the current bits. Bit 1 follows a disabled station or network
     * extension, and bit 4 follows health failure. Bit 2 is added for a fatal fault, a missing
     * network extension service, a station fault or an empty user name; this method only ever adds
     * it, and clearFault removes it.
     */
    public void updateStatus()
    {
        int status = getStatus().getBits();
        BNiagaraStation niagaraStation = getNiagaraStation();
        if (niagaraStation == null)
        {
            fatalFault(true);
            setFaultCause("Not under NiagaraStation");
        }
        if (getCredentials().getUsername().trim().length() == 0)
        {
            status |= 2;
            setFaultCause("Missing user name");
        }
        // With no station the station status counts as ok, so the station fault branch below never
        // runs for a missing station.
        BStatus stationStatus = niagaraStation == null ? BStatus.ok : niagaraStation.getStatus();
        BProvisioningNiagaraNetworkExt networkExt = null;
        try
        {
            networkExt = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
        }
        catch (ServiceNotFoundException e) { }
        BStatus networkStatus = networkExt == null ? BStatus.ok : networkExt.getStatus();
        // Example: bits 5 with both parents enabled and a healthy ping become 4 after this step
        // and 0 after the next.
        if (stationStatus.isDisabled() || networkStatus.isDisabled())
            status |= 1;
        else
            status &= -2;
        if (getHealth().inFailure())
            status |= 4;
        else
            status &= -5;
        // Only one branch runs; the non-fatal ones overwrite any cause written above, including
        // Missing user name.
        if (fatalFault())
            status |= 2;
        else
        if (networkExt == null)
        {
            status |= 2;
            setFaultCause("No niagara provisioning network extension");
        } else
        if (stationStatus.isFault())
        {
            status |= 2;
            setFaultCause((new StringBuffer()).append("Device fault: ").append(getNiagaraStation().getFaultCause()).toString());
        }
        // The status is written only when the bits differ from the last value this method wrote;
        // oldStatus starts at -1, meaning nothing has been written yet.
        if (oldStatus == status)
            return;
        setStatus(BStatus.make(status));
        oldStatus = status;
    }

    public final Object fw(int methodId, Object a, Object b, Object c, Object d)
    {
        // 502 asks for the alarm support of this mix-in
        if (methodId == 502)
            return alarmSupport;
        else
            return super.fw(methodId, a, b, c, d);
    }

    public BIcon getIcon()
    {
        return icon;
    }

    /**
     * The fatal-fault flag is bit 0x1 of the private flags field, separate from both the status
     * bits and the slot flags.
     */
    private boolean fatalFault()
    {
        return (flags & 1) != 0;
    }

    private void fatalFault(boolean b)
    {
        if (b)
            flags |= 0x1;
        else
            flags &= -2;
    }

    public BPlatformConnection()
    {
        daemonSession = null;
        // A Byte instance serves only as the monitor object for the session and ping state.
        sessionMonitor = new Byte((byte)0);
        flags = 0;
        oldStatus = -1;
        pingActive = false;
        healthSubscriber = null;
        alarmSupport = new AlarmSupport(this, "");
    }

    public static final Property status = newProperty(75, BStatus.ok, null);
    public static final Property faultCause = newProperty(3, "", null);
    /**
     * Default daemon port for plain sessions; an SSL redirect may replace it with the port from
     * getSSLPort.
     */
    public static final Property port = newProperty(0, 3011, null);
    /**
     * An empty user name makes updateStatus set the fault bit with the cause Missing user name.
     */
    public static final Property credentials = newProperty(0, new BUsernameAndPassword("", ""), null);
    public static final Property secure = newProperty(5, false, null);
    public static final Property health = newProperty(65, new BPingHealth(), null);
    public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
    public static final Property worker = newProperty(4, new BPlatformWorker(), null);
    public static final Action ping = newAction(16, null);
    public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
    public static final Type TYPE = Sys.loadType(BPlatformConnection.class);
    private static final BIcon icon = BIcon.std("connection.png");
    private BDaemonSession daemonSession;
    private Object sessionMonitor;
    static final int FATAL_FAULT = 1;
    private int flags;
    private int oldStatus;
    private boolean pingActive;
    private HealthSubscriber healthSubscriber;
    /**
     * Redirect locations this long or longer are not parsed and give the 5011 fallback.
     */
    private static final int MAX_HOST_LENGTH = 2000;
    private AlarmSupport alarmSupport;

    /**
     * Watches the parent station and pings this connection whenever the station's health last-ok
     * or last-fail time changes, so both are checked at the same moments.
     */
    private static class HealthSubscriber extends Subscriber
    {

        public void event(BComponentEvent event)
        {
            // Only events with id 0 on the station's health slot are examined.
            if (event.getId() == 0 && event.getSlot().asProperty() == BNiagaraStation.health)
            {
                BPingHealth health = (BPingHealth)event.getValue();
                if (!health.getLastFailTime().equals(lastFailTime) || !health.getLastOkTime().equals(lastOkTime))
                {
                    lastFailTime = health.getLastFailTime();
                    lastOkTime = health.getLastOkTime();
                    platformConnection.ping();
                }
            }
        }

        private BAbsTime lastFailTime;
        private BAbsTime lastOkTime;
        private final BPlatformConnection platformConnection;

        public HealthSubscriber(BPlatformConnection platformConnection)
        {
            this.platformConnection = platformConnection;
            subscribe(platformConnection.getNiagaraStation(), 1);
            // Baseline times taken at construction mean only a later change in either time
            // triggers a ping.
            lastFailTime = platformConnection.getNiagaraStation().getHealth().getLastFailTime();
            lastOkTime = platformConnection.getNiagaraStation().getHealth().getLastOkTime();
        }
    }

}
