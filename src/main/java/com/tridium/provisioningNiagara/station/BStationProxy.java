package com.tridium.provisioningNiagara.station;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.BProvisioningStationExt;
import com.tridium.sys.Nre;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.file.FilePath;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;

/**
 * A StationProxy is a component representing a Station
 * managed by a particular Niagara daemon.
 */
public class BStationProxy
  extends BProvisioningStationExt
  implements BIMixIn, BIPollable
{

  /*-
  class BStationProxy
  {
    properties
    {
      stationStatus:   BStationStatus
      pollFrequency:   BPollFrequency
      isRestartEnabled:      boolean
      isRebootEnabled:       boolean
      isAutoStart:     boolean
      isAutoRestart:   boolean
      isAcceptingMessages:      boolean
      logBufferSize:            int
      logBufferFileSize:        int
      numCpus:                  int
      currentCpuUsage:          int
      overallCpuUsage:          int
      totalPhysicalMemory:      int
      freePhysicalMemory:       int
      filesystemAttributes:     BVector
    }
    actions
    {
      poll()
      pollWithNotify(notify: BString)
      dumpThreads()
      saveStation()
      saveStationWithNotify(notify: BString)
      stopStation()
      stopStationWithNotify(notify: BString)
      startStation()
      killStation()
      killStationWithNotify(notify: BString)
      restartStation()
      rebootHost()
      updateLogBufferSize()
      updateStartSettings()
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/**
 * Slot for the {@code stationStatus} property.
 * @see #getStationStatus
 * @see #setStationStatus
 */
public static final Property stationStatus = newProperty(Flags.READONLY | Flags.TRANSIENT, BStationStatus.unknown, null);

/**
 * Get the {@code stationStatus} property.
 * @see #stationStatus
 */
public BStationStatus getStationStatus() { return (BStationStatus)get(stationStatus); }

/**
 * Set the {@code stationStatus} property.
 * @see #stationStatus
 */
public void setStationStatus(BStationStatus v) { set(stationStatus, v, null); }

//////////////////////////////////////////////////////////////////////////
// pollFrequency
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code pollFrequency} property.
 * @see #getPollFrequency
 * @see #setPollFrequency
 */
public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);

/**
 * Get the {@code pollFrequency} property.
 * @see #pollFrequency
 */
public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }

/**
 * Set the {@code pollFrequency} property.
 * @see #pollFrequency
 */
public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

//////////////////////////////////////////////////////////////////////////
// isRestartEnabled
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code isRestartEnabled} property.
 * @see #getIsRestartEnabled
 * @see #setIsRestartEnabled
 */
public static final Property isRestartEnabled = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

/**
 * Get the {@code isRestartEnabled} property.
 * @see #isRestartEnabled
 */
public boolean getIsRestartEnabled() { return getBoolean(isRestartEnabled); }

/**
 * Set the {@code isRestartEnabled} property.
 * @see #isRestartEnabled
 */
public void setIsRestartEnabled(boolean v) { setBoolean(isRestartEnabled, v, null); }

//////////////////////////////////////////////////////////////////////////
// isRebootEnabled
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code isRebootEnabled} property.
 * @see #getIsRebootEnabled
 * @see #setIsRebootEnabled
 */
public static final Property isRebootEnabled = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

/**
 * Get the {@code isRebootEnabled} property.
 * @see #isRebootEnabled
 */
public boolean getIsRebootEnabled() { return getBoolean(isRebootEnabled); }

/**
 * Set the {@code isRebootEnabled} property.
 * @see #isRebootEnabled
 */
public void setIsRebootEnabled(boolean v) { setBoolean(isRebootEnabled, v, null); }

//////////////////////////////////////////////////////////////////////////
// isAutoStart
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code isAutoStart} property.
 * @see #getIsAutoStart
 * @see #setIsAutoStart
 */
public static final Property isAutoStart = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

/**
 * Get the {@code isAutoStart} property.
 * @see #isAutoStart
 */
public boolean getIsAutoStart() { return getBoolean(isAutoStart); }

/**
 * Set the {@code isAutoStart} property.
 * @see #isAutoStart
 */
public void setIsAutoStart(boolean v) { setBoolean(isAutoStart, v, null); }

//////////////////////////////////////////////////////////////////////////
// isAutoRestart
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code isAutoRestart} property.
 * @see #getIsAutoRestart
 * @see #setIsAutoRestart
 */
public static final Property isAutoRestart = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

/**
 * Get the {@code isAutoRestart} property.
 * @see #isAutoRestart
 */
public boolean getIsAutoRestart() { return getBoolean(isAutoRestart); }

/**
 * Set the {@code isAutoRestart} property.
 * @see #isAutoRestart
 */
public void setIsAutoRestart(boolean v) { setBoolean(isAutoRestart, v, null); }

//////////////////////////////////////////////////////////////////////////
// isAcceptingMessages
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code isAcceptingMessages} property.
 * @see #getIsAcceptingMessages
 * @see #setIsAcceptingMessages
 */
public static final Property isAcceptingMessages = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);

/**
 * Get the {@code isAcceptingMessages} property.
 * @see #isAcceptingMessages
 */
public boolean getIsAcceptingMessages() { return getBoolean(isAcceptingMessages); }

/**
 * Set the {@code isAcceptingMessages} property.
 * @see #isAcceptingMessages
 */
public void setIsAcceptingMessages(boolean v) { setBoolean(isAcceptingMessages, v, null); }

//////////////////////////////////////////////////////////////////////////
// logBufferSize
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code logBufferSize} property.
 * @see #getLogBufferSize
 * @see #setLogBufferSize
 */
public static final Property logBufferSize = newProperty(Flags.READONLY | Flags.TRANSIENT, 32767, null);

/**
 * Get the {@code logBufferSize} property.
 * @see #logBufferSize
 */
public int getLogBufferSize() { return getInt(logBufferSize); }

/**
 * Set the {@code logBufferSize} property.
 * @see #logBufferSize
 */
public void setLogBufferSize(int v) { setInt(logBufferSize, v, null); }

//////////////////////////////////////////////////////////////////////////
// logBufferFileSize
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code logBufferFileSize} property.
 * @see #getLogBufferFileSize
 * @see #setLogBufferFileSize
 */
public static final Property logBufferFileSize = newProperty(Flags.READONLY | Flags.TRANSIENT, 32767, null);

/**
 * Get the {@code logBufferFileSize} property.
 * @see #logBufferFileSize
 */
public int getLogBufferFileSize() { return getInt(logBufferFileSize); }

/**
 * Set the {@code logBufferFileSize} property.
 * @see #logBufferFileSize
 */
public void setLogBufferFileSize(int v) { setInt(logBufferFileSize, v, null); }

//////////////////////////////////////////////////////////////////////////
// numCpus
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code numCpus} property.
 * @see #getNumCpus
 * @see #setNumCpus
 */
public static final Property numCpus = newProperty(Flags.READONLY | Flags.TRANSIENT, 1, null);

/**
 * Get the {@code numCpus} property.
 * @see #numCpus
 */
public int getNumCpus() { return getInt(numCpus); }

/**
 * Set the {@code numCpus} property.
 * @see #numCpus
 */
public void setNumCpus(int v) { setInt(numCpus, v, null); }

//////////////////////////////////////////////////////////////////////////
// currentCpuUsage
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code currentCpuUsage} property.
 * @see #getCurrentCpuUsage
 * @see #setCurrentCpuUsage
 */
public static final Property currentCpuUsage = newProperty(Flags.READONLY | Flags.TRANSIENT, -1, null);

/**
 * Get the {@code currentCpuUsage} property.
 * @see #currentCpuUsage
 */
public int getCurrentCpuUsage() { return getInt(currentCpuUsage); }

/**
 * Set the {@code currentCpuUsage} property.
 * @see #currentCpuUsage
 */
public void setCurrentCpuUsage(int v) { setInt(currentCpuUsage, v, null); }

//////////////////////////////////////////////////////////////////////////
// overallCpuUsage
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code overallCpuUsage} property.
 * @see #getOverallCpuUsage
 * @see #setOverallCpuUsage
 */
public static final Property overallCpuUsage = newProperty(Flags.READONLY | Flags.TRANSIENT, -1, null);

/**
 * Get the {@code overallCpuUsage} property.
 * @see #overallCpuUsage
 */
public int getOverallCpuUsage() { return getInt(overallCpuUsage); }

/**
 * Set the {@code overallCpuUsage} property.
 * @see #overallCpuUsage
 */
public void setOverallCpuUsage(int v) { setInt(overallCpuUsage, v, null); }

//////////////////////////////////////////////////////////////////////////
// totalPhysicalMemory
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code totalPhysicalMemory} property.
 * @see #getTotalPhysicalMemory
 * @see #setTotalPhysicalMemory
 */
public static final Property totalPhysicalMemory = newProperty(Flags.READONLY | Flags.TRANSIENT, -1, null);

/**
 * Get the {@code totalPhysicalMemory} property.
 * @see #totalPhysicalMemory
 */
public int getTotalPhysicalMemory() { return getInt(totalPhysicalMemory); }

/**
 * Set the {@code totalPhysicalMemory} property.
 * @see #totalPhysicalMemory
 */
public void setTotalPhysicalMemory(int v) { setInt(totalPhysicalMemory, v, null); }

//////////////////////////////////////////////////////////////////////////
// freePhysicalMemory
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code freePhysicalMemory} property.
 * @see #getFreePhysicalMemory
 * @see #setFreePhysicalMemory
 */
public static final Property freePhysicalMemory = newProperty(Flags.READONLY | Flags.TRANSIENT, -1, null);

/**
 * Get the {@code freePhysicalMemory} property.
 * @see #freePhysicalMemory
 */
public int getFreePhysicalMemory() { return getInt(freePhysicalMemory); }

/**
 * Set the {@code freePhysicalMemory} property.
 * @see #freePhysicalMemory
 */
public void setFreePhysicalMemory(int v) { setInt(freePhysicalMemory, v, null); }

//////////////////////////////////////////////////////////////////////////
// filesystemAttributes
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code filesystemAttributes} property.
 * @see #getFilesystemAttributes
 * @see #setFilesystemAttributes
 */
public static final Property filesystemAttributes = newProperty(Flags.READONLY | Flags.TRANSIENT, new BVector(), null);

/**
 * Get the {@code filesystemAttributes} property.
 * @see #filesystemAttributes
 */
public BVector getFilesystemAttributes() { return (BVector)get(filesystemAttributes); }

/**
 * Set the {@code filesystemAttributes} property.
 * @see #filesystemAttributes
 */
public void setFilesystemAttributes(BVector v) { set(filesystemAttributes, v, null); }

//////////////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code poll} action.
 * @see #poll()
 */
public static final Action poll = newAction(Flags.ASYNC, null);

/**
 * Invoke the {@code poll} action.
 * @see #poll
 */
public void poll() { invoke(poll, null, null); }

//////////////////////////////////////////////////////////////////////////
// pollWithNotify
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code pollWithNotify} action.
 * @see #pollWithNotify(BString notify)
 */
public static final Action pollWithNotify = newAction(Flags.HIDDEN | Flags.ASYNC, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));

/**
 * Invoke the {@code pollWithNotify} action.
 * @see #pollWithNotify
 */
public void pollWithNotify(BString notify) { invoke(pollWithNotify, notify, null); }

//////////////////////////////////////////////////////////////////////////
// dumpThreads
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code dumpThreads} action.
 * @see #dumpThreads()
 */
public static final Action dumpThreads = newAction(Flags.ASYNC, null);

/**
 * Invoke the {@code dumpThreads} action.
 * @see #dumpThreads
 */
public void dumpThreads() { invoke(dumpThreads, null, null); }

//////////////////////////////////////////////////////////////////////////
// saveStation
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code saveStation} action.
 * @see #saveStation()
 */
public static final Action saveStation = newAction(Flags.ASYNC, null);

/**
 * Invoke the {@code saveStation} action.
 * @see #saveStation
 */
public void saveStation() { invoke(saveStation, null, null); }

//////////////////////////////////////////////////////////////////////////
// saveStationWithNotify
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code saveStationWithNotify} action.
 * @see #saveStationWithNotify(BString notify)
 */
public static final Action saveStationWithNotify = newAction(Flags.HIDDEN | Flags.ASYNC, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));

/**
 * Invoke the {@code saveStationWithNotify} action.
 * @see #saveStationWithNotify
 */
public void saveStationWithNotify(BString notify) { invoke(saveStationWithNotify, notify, null); }

//////////////////////////////////////////////////////////////////////////
// stopStation
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code stopStation} action.
 * @see #stopStation()
 */
public static final Action stopStation = newAction(144, null);

/**
 * Invoke the {@code stopStation} action.
 * @see #stopStation
 */
public void stopStation() { invoke(stopStation, null, null); }

//////////////////////////////////////////////////////////////////////////
// stopStationWithNotify
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code stopStationWithNotify} action.
 * @see #stopStationWithNotify(BString notify)
 */
public static final Action stopStationWithNotify = newAction(Flags.HIDDEN | Flags.ASYNC, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));

/**
 * Invoke the {@code stopStationWithNotify} action.
 * @see #stopStationWithNotify
 */
public void stopStationWithNotify(BString notify) { invoke(stopStationWithNotify, notify, null); }

//////////////////////////////////////////////////////////////////////////
// startStation
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code startStation} action.
 * @see #startStation()
 */
public static final Action startStation = newAction(0, null);

/**
 * Invoke the {@code startStation} action.
 * @see #startStation
 */
public void startStation() { invoke(startStation, null, null); }

//////////////////////////////////////////////////////////////////////////
// killStation
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code killStation} action.
 * @see #killStation()
 */
public static final Action killStation = newAction(144, null);

/**
 * Invoke the {@code killStation} action.
 * @see #killStation
 */
public void killStation() { invoke(killStation, null, null); }

//////////////////////////////////////////////////////////////////////////
// killStationWithNotify
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code killStationWithNotify} action.
 * @see #killStationWithNotify(BString notify)
 */
public static final Action killStationWithNotify = newAction(Flags.HIDDEN | Flags.ASYNC, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));

/**
 * Invoke the {@code killStationWithNotify} action.
 * @see #killStationWithNotify
 */
public void killStationWithNotify(BString notify) { invoke(killStationWithNotify, notify, null); }

//////////////////////////////////////////////////////////////////////////
// restartStation
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code restartStation} action.
 * @see #restartStation()
 */
public static final Action restartStation = newAction(144, null);

/**
 * Invoke the {@code restartStation} action.
 * @see #restartStation
 */
public void restartStation() { invoke(restartStation, null, null); }

//////////////////////////////////////////////////////////////////////////
// rebootHost
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code rebootHost} action.
 * @see #rebootHost()
 */
public static final Action rebootHost = newAction(144, null);

/**
 * Invoke the {@code rebootHost} action.
 * @see #rebootHost
 */
public void rebootHost() { invoke(rebootHost, null, null); }

//////////////////////////////////////////////////////////////////////////
// updateLogBufferSize
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code updateLogBufferSize} action.
 * @see #updateLogBufferSize()
 */
public static final Action updateLogBufferSize = newAction(Flags.HIDDEN | Flags.ASYNC, null);

/**
 * Invoke the {@code updateLogBufferSize} action.
 * @see #updateLogBufferSize
 */
public void updateLogBufferSize() { invoke(updateLogBufferSize, null, null); }

//////////////////////////////////////////////////////////////////////////
// updateStartSettings
//////////////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code updateStartSettings} action.
 * @see #updateStartSettings()
 */
public static final Action updateStartSettings = newAction(Flags.HIDDEN | Flags.ASYNC, null);

/**
 * Invoke the {@code updateStartSettings} action.
 * @see #updateStartSettings
 */
public void updateStartSettings() { invoke(updateStartSettings, null, null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BStationProxy.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

/**
 Display name shown for this station proxy within its parent.
 */
public String getDisplayNameInParent(Context cx)
{
  return Lexicon.make(TYPE.getModule(), cx).getText("StationProxy");
}

/**
 * Joins the network extension's poll scheduler while subscribed. If that service is absent, the
 * exception is swallowed and the proxy is simply never polled.
 */
public void subscribed()
{
  try
  {
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);

    ext.getPollScheduler().subscribe(this);
  }
  catch (ServiceNotFoundException snfe) {}
}

/**
 * Mirrors subscribed(): leaves the scheduler, and a missing service is ignored.
 */
public void unsubscribed()
{
  try
  {
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);

    ext.getPollScheduler().unsubscribe(this);
  }
  catch (ServiceNotFoundException snfe) {}
}

////////////////////////////////////////////////////////////////
// Station Operations
////////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);

    // startUpdated marks an auto-start or auto-restart edit that has not been pushed yet, so
    // polling stops overwriting these two values until doUpdateStartSettings runs.
    // allowStartUpdate is false while the poll itself copies the values in, so those writes are
    // not counted as edits.
    if (allowStartUpdate && (p == isAutoStart || p == isAutoRestart))
    {
      startUpdated = true;
    }
  }

  /**
   * Each station operation below does nothing (or returns null) when the proxy is disabled or in
   * fault. When isRunning() is true it goes through the daemon session or station surrogate;
   * otherwise it goes through the provisioning channel by station name.
   */
  public BFilesystemAttributes getFilesystemAttributes(FilePath filePath) throws Exception
  {
    if (isUnoperational()) return null;

    if (isRunning())
    {
      return DaemonFileUtil.getFilesystemAttributes(getDaemonSession(), filePath);
    }
    else
    {
      return channel().getFilesystemAttributes(getStationName(), filePath);
    }
  }

  public String getStationName()
  {
    return getNiagaraStation().getStationName();
  }

  public String getStationDisplayName()
  {
    return getNiagaraStation().getDisplayName(null);
  }

  public InputStream getStationOutput(boolean includeStdErr, boolean includeStdOut) throws Exception
  {
    if (isUnoperational()) return null;

    if (isRunning())
    {
      return getStationSurrogate().getStationOutput(includeStdErr, includeStdOut);
    }
    else
    {
      return channel().getStationOutput(getStationName(), includeStdErr, includeStdOut);
    }
  }

  public void startStation(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    if (isUnoperational()) return;

    if (isRunning())
    {
      getStationSurrogate().startStation(hint, listener);
    }
    else
    {
      channel().startStation(getStationName(), hint, listener);
    }
  }

  public void stopStation(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    if (isUnoperational()) return;

    if (isRunning())
    {
      // Only the surrogate path wraps the hint in the station shutdown timeout; the channel path
      // passes the caller's hint unchanged.
      getStationSurrogate().stopStation(stationShutdownCancelHint(hint, null), listener);
    }
    else
    {
      channel().stopStation(getStationName(), hint, listener);
    }
  }

  public void saveStation(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    if (isUnoperational()) return;

    if (isRunning())
    {
      getStationSurrogate().saveStation(hint, listener);
    }
    else
    {
      channel().saveStation(getStationName(), hint, listener);
    }
  }

  public void killStation(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    if (isUnoperational()) return;

    if (isRunning())
    {
      getStationSurrogate().killStation(hint, listener);
    }
    else
    {
      channel().killStation(getStationName(), hint, listener);
    }
  }

////////////////////////////////////////////////////////////////
// Action Interface
////////////////////////////////////////////////////////////////

  public void doPoll(Context cx) throws Exception { doPollWithNotify(null, cx); }
  /**
   * When the proxy is not running it returns before startAsyncAction, so no completion is sent for
   * this call.
   */
  public void doPollWithNotify(BString notify, Context cx) throws Exception
  {
    if (!isRunning()) return;

    CanceledListener listener = startAsyncAction(notify, cx);

    try
    {
      // Guards against overlapping polls: a poll that arrives while one is in progress is
      // completed at once without doing any work.
      if (inPoll)
      {
        asyncActionComplete(listener, null, cx);

        return;
      }

      try
      {
        inPoll = true;

        // A disabled or faulty proxy has its down bit cleared and is not polled.
        if (isUnoperational())
        {
          clearDown();
          asyncActionComplete(listener, null, cx);

          return;
        }

        try
        {
          // use the timeout facet of the context, if given
          int timeout = BDaemonSession.DEFAULT_TIMEOUT;

          if (cx != null)
          {
            // The context's "timeout" facet, the same key as FACET_TIMEOUT, overrides the daemon
            // session default.
            timeout = cx.getFacets().geti("timeout", timeout);
          }

          BDaemonSession daemonSession = getDaemonSession();

          // With no daemon session the host cannot be reached, so the proxy is marked down.
          if (daemonSession == null)
          {
            setDown();
            asyncActionComplete(listener, null, cx);

            return;
          }

          BHostProperties hostProperties = daemonSession.updateHostProperties(timeout);

          // Host values and the filesystem vector are updated under this object's lock, so readers
          // that lock it see one consistent snapshot.
          synchronized (this)
          {
            setNumCpus(hostProperties.getNumCpus());
            setCurrentCpuUsage(hostProperties.getCurrentCpuUsage());
            setOverallCpuUsage(hostProperties.getOverallCpuUsage());
            setTotalPhysicalMemory(hostProperties.getTotalPhysicalMemory());
            setFreePhysicalMemory(hostProperties.getFreePhysicalMemory());

            // figure out what attributes we have now so we can remove if
            // there was a drive removed.
            Array removes = new Array(String.class);
            // Every current drive name starts out as a removal candidate. Names the host still
            // reports are struck off below, and the rest are removed at the end. Example: existing
            // C and D, host reports C and E, so C is updated, E is added and D is removed.
            SlotCursor cur = getFilesystemAttributes().getProperties();

            while (cur.next(BFilesystemAttributes.class))
            {
              removes.add(cur.slot().getName());
            }

            cur = hostProperties.getFilesystemAttributes().getProperties();

            // for each attribute reported by the host, add it if missing,
            // else update the existing one.
            while (cur.next(BFilesystemAttributes.class))
            {
              String name = cur.slot().getName();

              removes.remove(name);

              BFilesystemAttributes fsattr = (BFilesystemAttributes)cur.get();
              Property filesystemProp = getFilesystemAttributes().getProperty(name);

              // A new drive is added as a copy so the vector does not share the host properties'
              // object.
              if (filesystemProp == null)
              {
                //add it
                getFilesystemAttributes().add(name, fsattr.newCopy());
              }
              else
              {
                //set it
                BFilesystemAttributes curFilesystemAttr = (BFilesystemAttributes)getFilesystemAttributes().get(filesystemProp);

                // An existing entry is updated slot by slot rather than replaced, so the same
                // child component stays in place.
                SlotCursor childcur = fsattr.getProperties();

                while (childcur.next())
                {
                  BValue val = (BValue)childcur.get();

                  // Complex values are copied so the stored entry does not share children with the
                  // host properties; simple values are set as they are.
                  if (val instanceof BComplex)
                  {
                    curFilesystemAttr.set(childcur.property(), val.newCopy());
                  }
                  else
                  {
                    curFilesystemAttr.set(childcur.property(), val);
                  }
                }
              }
            }

            // now remove the paths no longer present
            for (int i = 0; i < removes.size(); i++)
            {
              getFilesystemAttributes().remove((String)removes.get(i));
            }
          }

          BStationSurrogate station = getStationSurrogate();

          synchronized (this)
          {
            if (station != null)
            {
              // Start settings are refreshed from the station only when the user has no pending
              // edits to them.
              if (!startUpdated)
              {
                allowStartUpdate = false;

                if (station.getIsAutoStart() != getIsAutoStart()) setIsAutoStart(station.getIsAutoStart());

                if (station.getIsAutoRestart() != getIsAutoRestart()) setIsAutoRestart(station.getIsAutoRestart());

                allowStartUpdate = true;
              }

              setStationStatus(station.getStationStatus());
              setIsAcceptingMessages(station.getIsAcceptingMessages());
              setLogBufferFileSize(station.getLogBufferFileSize());
              setLogBufferSize(station.getLogBufferSize());

              setIsRestartEnabled(station.isRestartEnabled());
              // Reboot is offered only when the host supports the "reboot" servlet and is not the
              // host this code runs on, so the local machine is never offered for reboot.
              setIsRebootEnabled(hostProperties.supportsServlet("reboot") && !hostProperties.getHostId().equals(Nre.getHostId()));

              clearDown();
            }
            else
            {
              // A missing surrogate clears down and completes the action without updating any
              // station fields.
              clearDown();
              asyncActionComplete(listener, null, cx);

              return;
            }
          }
        }
        catch (IOException e)
        {
          // A communication failure marks the proxy down and resets the station flags. Execution
          // then reaches the normal completion below, not asyncActionException.
          setDown();
          reset();
        }
      }
      finally
      {
        // Cleared on every exit, including the early returns, so later polls are not blocked.
        inPoll = false;
      }
    }
    catch (Exception e)
    {
      // Any other failure is reported through the async listener rather than thrown to the caller.
      asyncActionException(listener, e, cx);

      return;
    }

    asyncActionComplete(listener, null, cx);
  }

  /**
   * Clears only the station-derived state and permission flags; host CPU, memory and filesystem
   * values keep their last readings.
   */
  public void reset()
  {
    setStationStatus(BStationStatus.unknown);
    setIsAcceptingMessages(false);
    setIsRestartEnabled(false);
    setIsRebootEnabled(false);
  }

  public void doStopStation(Context cx) throws Exception { doStopStationWithNotify(null, cx); }
  public void doStopStationWithNotify(BString notify, Context cx) throws Exception
  {
    CanceledListener listener = startAsyncAction(notify, cx);

    try
    {
      if (isUnoperational())
      {
        asyncActionComplete(listener, null, cx);

        return;
      }

      // The status is set to stopping before the request is sent, so it shows at once; a later
      // poll replaces it with the station's reported status.
      setStationStatus(BStationStatus.stopping);

      // Without a listener, the stop is fire-and-forget. With a listener, the call blocks under
      // the shutdown timeout so that completion is reported after the stop.
      if (listener == null)
      {
        getStationSurrogate().stopStationAsync();
      }
      else
      {
        getStationSurrogate().stopStation(stationShutdownCancelHint(listener, null), null);
      }
    }
    catch (Exception e)
    {
      asyncActionException(listener, e, cx);

      return;
    }

    asyncActionComplete(listener, null, cx);
  }

  /**
   * Wraps the hint in a TimedCancel when the service's station shutdown timeout is positive, in
   * seconds. For example, 60 cancels after 60 seconds. The timer thread starts here. A zero or
   * negative timeout, or any failure such as a missing service, returns the hint unchanged.
   */
  public static ICancelHint stationShutdownCancelHint(ICancelHint hint, RuntimeException throwExceptionOnTimeout)
  {
    try
    {
      BProvisioningNiagaraNetworkExt service = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      int timeout = service.getStationShutdownTimeout();

      if (timeout <= 0) return hint;

      TimedCancel cancel = new TimedCancel(hint, timeout, throwExceptionOnTimeout);

      cancel.start();

      return cancel;
    }
    catch (Exception e) { return hint; }
  }

  /**
   * Same as stationShutdownCancelHint, but uses the service's device reboot timeout.
   */
  public static ICancelHint rebootCancelHint(ICancelHint hint, RuntimeException throwExceptionOnTimeout)
  {
    try
    {
      BProvisioningNiagaraNetworkExt service = (BProvisioningNiagaraNetworkExt)Sys.getService(BProvisioningNiagaraNetworkExt.TYPE);
      int timeout = service.getDeviceRebootTimeout();

      if (timeout <= 0) return hint;

      TimedCancel cancel = new TimedCancel(hint, timeout, throwExceptionOnTimeout);

      cancel.start();

      return cancel;
    }
    catch (Exception e) { return hint; }
  }

  public void doStartStation() throws Exception
  {
    if (isUnoperational()) return;

    // The start is asynchronous, so the status shows starting until a later poll reports the
    // actual state.
    setStationStatus(BStationStatus.starting);
    getStationSurrogate().startStationAsync();
  }

  public void doKillStation(Context cx) throws Exception { doKillStationWithNotify(null, cx); }
  public void doKillStationWithNotify(BString notify, Context cx) throws Exception
  {
    CanceledListener listener = startAsyncAction(notify, cx);

    try
    {
      if (isUnoperational())
      {
        asyncActionComplete(listener, null, cx);

        return;
      }

      if (listener == null)
      {
        getStationSurrogate().killStationAsync();
      }
      else
      {
        getStationSurrogate().killStation(listener, null);
      }
    }
    catch (Exception e)
    {
      asyncActionException(listener, e, cx);

      return;
    }

    asyncActionComplete(listener, null, cx);
  }

  public void doRestartStation(Context cx) throws Exception
  {
    if (isUnoperational()) return;

    // Restart is allowed only if the last successful poll reported it as enabled; otherwise an
    // IllegalStateException is thrown.
    if (getIsRestartEnabled())
    {
      setStationStatus(BStationStatus.stopping);
      getStationSurrogate().restartStationAsync();
    }
    else
    {
      throw new IllegalStateException("Restart not permitted");
    }
  } // doRestartStation

  public void doRebootHost() throws Exception
  {
    if (isUnoperational()) return;

    if (getIsRebootEnabled())
    {
      getDaemonSession().sendRebootRequest(false);
      // After a reboot request the station state is no longer known, so the derived flags are
      // reset until the next poll.
      reset();
    }
    else
    {
      throw new IllegalStateException("Reboot not permitted");
    }
  } // doRebootHost

  public void doDumpThreads() throws Exception
  {
    if (isUnoperational()) return;

    getStationSurrogate().dumpThreads();
  }

  public void doSaveStation(Context cx) throws Exception { doSaveStationWithNotify(null, cx); }
  public void doSaveStationWithNotify(BString notify, Context cx) throws Exception
  {
    CanceledListener listener = startAsyncAction(notify, cx);

    try
    {
      if (isUnoperational())
      {
        asyncActionComplete(listener, null, cx);

        return;
      }

      if (listener == null)
      {
        getStationSurrogate().saveStationAsync();
      }
      else
      {
        getStationSurrogate().saveStation(listener, null);
      }
    }
    catch (Exception e)
    {
      asyncActionException(listener, e, cx);

      return;
    }

    asyncActionComplete(listener, null, cx);
  }

  public void doUpdateLogBufferSize() throws Exception
  {
    if (isUnoperational()) return;

    // Pushes the current property values to the station.
    getStationSurrogate().updateLogBufferSize(getLogBufferSize(), getLogBufferFileSize());
  }

  public void doUpdateStartSettings() throws Exception
  {
    if (isUnoperational()) return;

    getStationSurrogate().updateSettings(getIsAutoStart(), getIsAutoRestart());
    // Cleared after the push so that polling resumes copying start settings from the station.
    startUpdated = false;
  } // doUpdateStartSettings

////////////////////////////////////////////////////////////////
// Internal Methods
////////////////////////////////////////////////////////////////

  protected BStationSurrogate getStationSurrogate() throws Exception
  {
    BDaemonSession daemonSession = getDaemonSession();

    // Returns null when there is no daemon session.
    return daemonSession == null ? null : BStationSurrogate.make(daemonSession, getStationName());
  }

  protected BNiagaraProvisioningChannel channel() throws Exception
  {
    BFoxSession session = (BFoxSession)BOrd.toSession(this);

    // Looks up the "niagaraProv" channel on the fox connection of the session this component
    // belongs to.
    return (BNiagaraProvisioningChannel)session.getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
  }

  public boolean isUnoperational()
  {
    return isDisabled() || isFault();
  }

  protected void setDown()
  {
    // Changes the status only if needed, so repeated polls do not fire status changes. Other
    // status bits are kept.
    if (!getStatus().isDown())
    {
      setStatus(BStatus.make(getStatus().getBits() | BStatus.DOWN));
    }
  }

  protected void clearDown()
  {
    if (getStatus().isDown())
    {
      setStatus(BStatus.make(getStatus().getBits() & ~BStatus.DOWN));
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private boolean allowStartUpdate = true;
  /**
   * True while the user has start-setting edits not yet pushed; see changed() and
   * doUpdateStartSettings.
   */
  private boolean startUpdated = false;
  /**
   * Re-entry guard for doPollWithNotify.
   */
  private boolean inPoll = false;

  ////////////////////////////////////////////////////////////////
  // Icon
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return ICON;
  }

  public static BIcon ICON = BIcon.std("computer.png");

  /**
   * Context facet key read by doPollWithNotify for the daemon timeout.
   */
  public static final String FACET_TIMEOUT = "timeout";

  ////////////////////////////////////////////////////////////////
  // Test Main
  ////////////////////////////////////////////////////////////////

  public static void main(String[] args)
  {
    try
    {
      // Manual test entry point: connects to a local station over fox, finds the station proxy
      // under the named child, and runs a synchronous save.
      BFoxProxySession session = BFoxProxySession.make(BLocalHost.INSTANCE, 1911, "admin", "");
      session.engageNoRetry("stationProxyTest");

      BOrd networkOrd = BOrd.make("service:niagaraDriver:NiagaraNetwork");

      BComponent network = (BComponent)networkOrd.get(session);
      network.lease(1);

      BComponent child = (BComponent)network.get("velma");
      child.lease(1);

      BStationProxy proxy = (BStationProxy)child.getMixIn(TYPE);
      proxy.lease(1);

      // Invoked with a null argument, so no notify string is passed.
      proxy.invokeSync(saveStationWithNotify, null, null);

      session.disengage("stationProxyTest");
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }

    System.exit(0);
  }

////////////////////////////////////////////////////////////////
// TimedCancel
////////////////////////////////////////////////////////////////

  protected static class TimedCancel
    extends Thread
    implements ICancelHint
  {
    /**
     * The timeout is given in seconds. A null wrapped hint is allowed and counts as never
     * canceled.
     */
    public TimedCancel(ICancelHint cancel, long timeoutSeconds, RuntimeException doThrow)
    {
      super("Station Shutdown Timeout");
      this.cancelHint = cancel;
      this.timeoutSeconds = timeoutSeconds;
      this.throwOnTimeout = doThrow;
    } // TimedCancel

    public void run()
    {
      try
      {
        // Seconds are converted to milliseconds in long arithmetic, so 30 sleeps 30000 ms.
        Thread.sleep(timeoutSeconds * 1000);
      }
      catch (InterruptedException ie)
      {
        return;
      }
      finally
      {
        isTimedOut = true;
        // When the wrapped hint is a CanceledListener it is marked canceled as well, so code
        // waiting on that listener stops too.
        if ((cancelHint != null) && (cancelHint instanceof CanceledListener))
        {
          ((CanceledListener)cancelHint).setCanceled();
        }
      }
    } // run

    /**
     Returns true once timed out, or throws the given exception
     if one was supplied; otherwise defers to the wrapped hint.
     */
    public boolean isCanceled()
    {
      // Once timed out, each call throws the same supplied exception instance, or returns true if
      // none was supplied; before that, the wrapped hint decides.
      if (isTimedOut)
      {
        if (throwOnTimeout != null) throw throwOnTimeout;

        return true;
      }
      if (cancelHint == null) return false;

      return cancelHint.isCanceled();
    } // isCanceled

    private ICancelHint cancelHint;
    private long timeoutSeconds;
    /**
     * Volatile because the timer thread writes it while other threads read it in isCanceled.
     */
    private volatile boolean isTimedOut = false;
    private RuntimeException throwOnTimeout = null;

  } // class TimedCancel

}
