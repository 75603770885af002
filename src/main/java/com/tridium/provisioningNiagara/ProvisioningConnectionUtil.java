package com.tridium.provisioningNiagara;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.RemotePlatformStation;
import com.tridium.platform.daemon.message.DaemonMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.util.TimeFormat;

import java.net.ConnectException;
import java.util.logging.Logger;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.security.SharedSecretKey;
import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Obtains and caches platform, daemon and fox connections to a Niagara station
 * for use by provisioning steps.
 */
public class ProvisioningConnectionUtil
{
  /**
   * Generates an auto interest name
   * @param device the device being acted on by the step
   * @param details the device step details of the current step
   * @throws Exception if station is not a NiagaraStation
   */
  public ProvisioningConnectionUtil(BDevice device, BDeviceStepDetails details) throws Exception
  {
    this(device, details, null);
  }

  /**
   * Creates a Fox String interest using the passed in interest
   * name for use in connecting to a FoxClientConnection obj
   * @param device the device being acted on by the step
   * @param details the device step details of the current step
   * @param interestName the interest name for use in creating a Fox String interest
   * @throws Exception if station is not a NiagaraStation
   */
  public ProvisioningConnectionUtil(BDevice device, BDeviceStepDetails details,
                                    String interestName) throws Exception
  {
    if (device instanceof BNiagaraStation)
    {
      this.niagaraStation = (BNiagaraStation)device;
    }
    else
    {
      // Only BNiagaraStation devices are accepted. All connections here are reached through the
      // station.
      throw new ProvisioningConnectionException(lex.get(KEY_BASE + "notNiagaraStation"));
    }
    deviceStepDetails = details;
    if (interestName != null)
    {
      this.interestName = interestName;
    }
    else
    {
      // The default interest name is the step name followed by the step start time in
      // TIMESTAMP_FORMAT. Different runs of a step therefore engage under different names, unless
      // they start at the same moment.
      this.interestName = deviceStepDetails.getStep().getName()
                          + TimeFormat.format(deviceStepDetails.getStartTime(), TIMESTAMP_FORMAT);
    }
    // The same name is used for the session interest and the connection interest. The isEngaged
    // checks elsewhere depend on the two matching.
    stringInterest = new BFoxClientConnection.StringInterest(this.interestName);
  }

  ///////////////////////////////////////////////////////////////////////////
  // PlatformConnection
  ///////////////////////////////////////////////////////////////////////////

  public enum Behavior
  {
    /**
     * LOG_ON_ERROR - let job continue on errors and log exceptions
     */
    LOG_ON_ERROR,
    /**
     * FAIL_ON_ERROR - let job continue on errors and fail step on exceptions
     */
    FAIL_ON_ERROR,
    /**
     * THROW_ON_ERROR - reset objs to null and throw exceptions (default)
     */
    THROW_ON_ERROR,
    /**
     * FAIL_ON_ERROR_OR_FALSE - let job continue on errors and fail step on exceptions
     *                          and if the result is false
     */
    FAIL_ON_ERROR_OR_FALSE,
    /**
     * THROW_ON_ERROR_OR_FALSE - reset objs to null and throw exceptions, also if the
     *                           result is false
     */
    THROW_ON_ERROR_OR_FALSE,
  }

  public BPlatformConnection getPlatformConnection() throws Exception
  {
    return getPlatformConnection(Behavior.THROW_ON_ERROR);
  }

  /**
   * Returns a Platform Connection after running checks for null/unoperational
   * @param option Throw/Log/Fail on errors
   * @return BPlatformConnection
   * @throws Exception if Throw on Errors
   */
  public BPlatformConnection getPlatformConnection(Behavior option) throws Exception
  {
    // A cached connection is returned as is. The operational check below runs only on first
    // acquisition.
    if (platformConnection != null)
    {
      return platformConnection;
    }
    // The field is assigned before it is checked. With the THROW options, reset() clears it again
    // when a check fails.
    platformConnection = (BPlatformConnection)niagaraStation.getMixIn(BPlatformConnection.TYPE);
    try
    {
      if (platformConnection == null)
      {
        throw new ProvisioningConnectionException(lex.get(KEY_BASE + "platformConnection"));
      }
      if (platformConnection.isUnoperational())
      {
        throw new ProvisioningConnectionException(lex.get(KEY_BASE + "platformConnectionUnoperational"));
      }
      return platformConnection;
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "platformConnection", option);
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Daemon Session
  ///////////////////////////////////////////////////////////////////////////

  public BDaemonSession getDaemonSession() throws Exception
  {
    return getDaemonSession(Behavior.THROW_ON_ERROR);
  }

  /**
   * Gets a Daemon Session object from the Platform Connection and makes sure it is connected
   * @param option Throw/Log/Fail on errors
   * @return BDaemonSession
   * @throws Exception if Throw on Errors
   */
  public BDaemonSession getDaemonSession(Behavior option) throws Exception
  {
    try
    {
      if (daemonSession != null)
      {
        return daemonSession;
      }
      if (platformConnection == null)
      {
        // The no-argument overload always uses THROW_ON_ERROR. A failure there resets every cached
        // connection and throws into the catch below, where the caller's option decides the
        // outcome, so the error is logged twice. The same pattern applies in every getter below
        // that lazily fetches another connection.
        getPlatformConnection();
      }
      daemonSession = platformConnection.getDaemonSession();
      // A session that exists but is not connected is not cached. The next call asks the platform
      // connection again.
      if (daemonSession == null || !daemonSession.isConnected())
      {
        if (daemonSession != null)
        {
          daemonSession = null;
        }
        throw new ProvisioningConnectionException(lex.get(KEY_BASE + "daemonSessionNotConnected"));
      }
      return daemonSession;
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "daemonSession", option);
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fox Client Connection
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Gets a FoxClientConnection from the NiagaraStation and ensures it is engaged
   * @return BFoxClientConnection
   * @throws Exception
   */
  public BFoxClientConnection getEngagedFoxClientConnection() throws Exception
  {
    return getEngagedFoxClientConnection(Behavior.THROW_ON_ERROR);
  }

  public BFoxClientConnection getEngagedFoxClientConnection(Behavior option) throws Exception
  {
    if (foxClientConnection != null)
    {
      return foxClientConnection;
    }
    else if (foxSession != null && foxSession.isEngaged(interestName))
    {
      foxClientConnection = foxSession.getConnection();
      return foxClientConnection;
    }
    else
    {
      foxClientConnection = niagaraStation.getClientConnection();
      try
      {
        if (!foxClientConnection.isConnected())
        {
          throw new ProvisioningConnectionException(lex.get(KEY_BASE + "foxClientConnectionNotConnected"));
        }
        // lastly check if engaged, only engage once
        if (!foxClientConnection.isEngaged(stringInterest))
        {
          foxClientConnection.engageNoRetry(stringInterest);
        }
        return foxClientConnection;
      }
      catch (Exception e)
      {
        // A failed connection is not cached, so the next call starts from the station again.
        if (foxClientConnection != null)
        {
          foxClientConnection = null;
        }
        handleException(e, KEY_BASE + "foxClientConnection", option);
        return null;
      }
    }
  }

  /**
   * Disengages the FoxClientConnection and sets it to null
   */
  public void disengageFoxClientConnection()
  {
    if (foxClientConnection == null)
    {
      return;
    }
    // Only this util's own interest is disengaged, so other users of the connection stay engaged.
    if (foxClientConnection.isEngaged(stringInterest))
    {
      foxClientConnection.disengage(stringInterest);
    }
    foxClientConnection = null;
    // The cached session is dropped as well, because either fox object may have been obtained
    // through the other.
    if (foxSession != null)
    {
      foxSession = null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fox Session
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Gets a FoxSession from the FoxClientConnection and ensures it is engaged
   * @return BFoxSession from the station's baja proxy ext
   * @throws Exception
   */
  public BFoxSession getEngagedFoxSession() throws Exception
  {
    return getEngagedFoxSession(Behavior.THROW_ON_ERROR);
  }

  public BFoxSession getEngagedFoxSession(Behavior option) throws Exception
  {
    if (foxSession != null)
    {
      return foxSession;
    }
    else if (foxClientConnection != null && foxClientConnection.isEngaged(stringInterest))
    {
      foxSession = foxClientConnection.getFoxSession();
      return foxSession;
    }
    else
    {
      try
      {
        // A cast failure here is handled like any other acquisition error.
        foxSession = (BFoxSession)BProvisioningNiagaraNetworkExt.getFoxProxySession(niagaraStation);
        // lastly engage, only engage once
        foxSession.engageNoRetry(interestName);
        return foxSession;
      }
      catch (Exception e)
      {
        if (foxSession != null)
        {
          foxSession = null;
        }
        handleException(e, KEY_BASE + "foxSession", option);
        return null;
      }
    }
  }

  /**
   * Disengages the FoxSession and sets it to null
   */
  public void disengageFoxSession()
  {
    if (foxSession == null)
    {
      return;
    }
    if (foxSession.isEngaged(interestName))
    {
      foxSession.disengage(interestName);
    }
    foxSession = null;
    // The connection is dropped for the same reason: it may have come from this session.
    if (foxClientConnection != null)
    {
      foxClientConnection = null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // The following methods are wrapper functions that handle errors according
  // to the passed Behavior, THROW_ON_ERROR by default
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Sends a daemon message to the remote station
   * @param message the DaemonMessage to send
   * @return Boolean response
   * @throws Exception  if Throw on Errors
   */
  public Boolean sendDaemonMessage(DaemonMessage message) throws Exception
  {
    return sendDaemonMessage(message, Behavior.THROW_ON_ERROR);
  }

  /**
   * sends a daemon message to the remote station
   * @param message DaemonMessage to be sent
   * @param option Throw/Log/Fail on errors
   * @return boolean indicating whether the message was successfully received or not
   * @throws Exception if Throw on Errors
   */
  public Boolean sendDaemonMessage(DaemonMessage message, Behavior option) throws Exception
  {
    try
    {
      if (daemonSession == null)
      {
        getDaemonSession();
      }
      Boolean result = daemonSession.sendMessage(message);
      // The _OR_FALSE options turn a false reply into an error. With the other options false is
      // returned, and null is returned only after a handled error.
      if ((option == Behavior.THROW_ON_ERROR_OR_FALSE || option == Behavior.FAIL_ON_ERROR_OR_FALSE) && !result)
      {
        throw new ProvisioningConnectionException(lex.get(KEY_BASE + "daemonMessageUnsuccessful"));
      }
      return result;
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "daemonMessage", option);
      return null;
    }
  }

  /**
   * Sends a daemon message and returns an XElement parsed from the response
   * @param message the DaemonMessage to send
   * @return XElem response
   * @throws Exception  if Throw on Errors
   */
  public XElem getDaemonResponse(DaemonMessage message) throws Exception
  {
    return getDaemonResponse(message, Behavior.THROW_ON_ERROR);
  }

  /**
   * Sends a daemon message and receives an XElement response from the daemon
   * @param message DaemonMessage to be sent
   * @param option Throw/Log/Fail on errors
   * @return XElem the parsed XElem response
   * @throws Exception if Throw on Errors
   */
  public XElem getDaemonResponse(DaemonMessage message, Behavior option) throws Exception
  {
    try
    {
      if (daemonSession == null)
      {
        getDaemonSession();
      }
      // The response stream is parsed as XML in a single step.
      return XParser.make(daemonSession.getInputStream(message)).parse();
    }
    catch(ConnectException | AuthenticationException e)
    {
      handleException(e, KEY_BASE + "daemonMessageSendReceive", option);
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "daemonMessageParse", option);
    }
    // This is reached only when the option is LOG or FAIL and an error was handled.
    return null;
  }

  /**
   * Generates a SharedSecretKey for the provided sharedSecretKeyName
   * from the currently active shared secret
   * @param name is an Arbitrary name used distinguish multiple keys derived from the same shared secret
   * @return SharedSecretKey
   * @throws Exception if Throw on Errors
   */
  public SharedSecretKey generateDaemonSessionSharedSecretKey(String name) throws Exception
  {
    return generateDaemonSessionSharedSecretKey(name, Behavior.THROW_ON_ERROR);
  }

  /**
   * public accessor to generate the SharedSecretKey
   * from the currently active shared secret
   * @param name is an Arbitrary name used distinguish multiple keys derived from the same shared secret
   * @param option Throw/Log/Fail on errors
   * @return SharedSecretKey
   * @throws Exception if Throw on Errors
   */
  public SharedSecretKey generateDaemonSessionSharedSecretKey(String name, Behavior option) throws Exception
  {
    try
    {
      if (daemonSession == null)
      {
        getDaemonSession();
      }
      return daemonSession.generateSharedSecretKey(name);
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "sharedSecret", option);
      return null;
    }
  }

  /**
   * Determine if a station is currently running
   * @return boolean stationRunning
   * @throws Exception if Throw on Errors
   */
  public Boolean hasRunningStation() throws Exception
  {
    return hasRunningStation(Behavior.THROW_ON_ERROR);
  }

  /**
   * Determines if a Station is currently running
   * @param option Throw/Log/Fail on errors
   * @return boolean stationRunning
   * @throws Exception if Throw on Errors
   */
  public Boolean hasRunningStation(Behavior option) throws Exception
  {
    try
    {
      if (daemonSession == null)
      {
        getDaemonSession();
      }
      Boolean result = BStationSurrogate.isAnyStationRunning(daemonSession);
      // With the _OR_FALSE options, having no running station counts as an error.
      if ((option == Behavior.THROW_ON_ERROR_OR_FALSE || option == Behavior.FAIL_ON_ERROR_OR_FALSE) && !result)
      {
        throw new ProvisioningConnectionException(lex.get(KEY_BASE + "noRunningStation"));
      }
      return result;
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "runningStation", option);
      return null;
    }
  }

  /**
   * Returns a Remote Station object by station name
   * @param stationName Name of the station requested
   * @return RemoteStation if exists, null on error
   * @throws Exception if Throw on Errors
   */
  public RemoteStation getRemoteStation(String stationName) throws Exception
  {
    return getRemoteStation(stationName, Behavior.THROW_ON_ERROR);
  }

  /**
   * Returns a Remote Station object by station name
   * @param stationName Name of the station requested
   * @param option Throw/Log/Fail on errors
   * @return RemoteStation if exists, null on error
   * @throws Exception if Throw on Errors
   */
  public RemoteStation getRemoteStation(String stationName, Behavior option) throws Exception
  {
    try
    {
      // getPlatformDaemon() runs with THROW_ON_ERROR, so its failures reset the connections before
      // this method's option is applied.
      return getPlatformDaemon().getStationManager().getStation(stationName);
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "remoteStation", option);
      return null;
    }
  }

  /**
   * Returns an array of all available remote stations for the remote daemon session
   * @return RemoteStation[] of all installed and running stations if exists, null on error
   * @throws Exception if Throw on Errors
   */
  public RemoteStation[] getRemoteStationList() throws Exception
  {
    return getRemoteStationList(Behavior.THROW_ON_ERROR);
  }

  /**
   * Returns an array of all available remote stations for the remote daemon session
   * @param option Throw/Log/Fail on errors
   * @return RemoteStation[] of all installed and running stations if exists, null on error
   * @throws Exception if Throw on Errors
   */
  public RemoteStation[] getRemoteStationList(Behavior option) throws Exception
  {
    try
    {
      if (daemonSession == null)
      {
        getDaemonSession();
      }
      return RemotePlatformStation.getAllStations(daemonSession);
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "remoteStationList", option);
      return null;
    }
  }

  /**
   * Returns the Fox BStation object from the connected Fox Session
   * @return BStation
   * @throws Exception if Throw on Errors
   */
  public BStation getStationFromFoxSession() throws Exception
  {
    return getStationFromFoxSession(Behavior.THROW_ON_ERROR);
  }

  /**
   * Returns the Fox BStation object from the connected Fox Session
   * @param option Throw/Log/Fail
   * @return BStation
   * @throws Exception if Throw on Errors
   */
  public BStation getStationFromFoxSession(Behavior option) throws Exception
  {
    try
    {
      if (foxSession == null)
      {
        getEngagedFoxSession();
      }
      // Resolves the root component of the remote station through the engaged fox session.
      return (BStation)BOrd.make("station:|slot:/").get(this.foxSession);
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "stationFromFox", option);
      return null;
    }
  }

  /**
   * Returns the baja PlatformDaemon from a Platform Connection
   * @return PlatformDaemon
   * @throws Exception if Throw on Errors
   */
  public PlatformDaemon getPlatformDaemon() throws Exception
  {
    return getPlatformDaemon(Behavior.THROW_ON_ERROR);
  }

  /**
   * Returns the baja PlatformDaemon
   * @param option Throw/Log/Fail on Errors
   * @return PlatformDaemon
   * @throws Exception if Throw on Errors
   */
  public PlatformDaemon getPlatformDaemon(Behavior option) throws Exception
  {
    try
    {
      if (platformConnection == null)
      {
        getPlatformConnection();
      }
      return platformConnection.getPlatformDaemon();
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "platformDaemon", option);
      return null;
    }
  }

  /**
   * Returns the RemoteDaemonPlatform for the daemonSession
   * @return BRemoteDaemonPlatform
   * @throws Exception if Throw on Errors
   */
  public BRemoteDaemonPlatform getRemoteDaemonPlatform() throws Exception
  {
    return getRemoteDaemonPlatform(Behavior.THROW_ON_ERROR);
  }

  /**
   * Returns the RemoteDaemonPlatform for the daemonSession
   * @param option Throw/Log/Fail on Errors
   * @return BRemoteDaemonPlatform
   * @throws Exception if Throw on Errors
   */
  public BRemoteDaemonPlatform getRemoteDaemonPlatform(Behavior option) throws Exception
  {
    try
    {
      if (daemonSession == null)
      {
        getDaemonSession();
      }
      BRemoteDaemonPlatform remoteDaemonPlatform = BRemoteDaemonPlatform
                                                   .make(daemonSession, DaemonSessionTaskListener.NULL_TASK_LISTENER);
      if (remoteDaemonPlatform == null)
      {
        throw new ProvisioningConnectionException(lex.get(KEY_BASE + "remoteDaemonPlatform"));
      }
      return remoteDaemonPlatform;
    }
    catch (Exception e)
    {
      handleException(e, KEY_BASE + "remoteDaemonPlatform", option);
      return null;
    }
  }

  /**
   * Create a Readable Exception for display to the user
   * @param exception exception to wrap in a readable format
   */
  private void makeReadableException(Exception exception, String key)
  {
    // A ProvisioningConnectionException already carries a lexicon message and is not wrapped
    // again. When the key has no lexicon entry, the raw exception is kept.
    String readableMessage = lex.get(key);
    if (exception instanceof ProvisioningConnectionException || readableMessage == null)
    {
      lastException = exception;
    }
    else
    {
      lastException = new ProvisioningConnectionException(readableMessage, exception);
    }
  }

  public Exception getLastException()
  {
    return lastException;
  }

  /**
   * Resets connections to the Niagara Station
   */
  public void reset()
  {
    disengageFoxSession();
    disengageFoxClientConnection();
    if (daemonSession != null)
    {
      daemonSession = null;
    }
    if (platformConnection != null)
    {
      platformConnection = null;
    }
  }

  /**
   * This is used to tell messages already made readable from raw failures, so each error is
   * wrapped at most once.
   */
  private class ProvisioningConnectionException extends Exception
  {
    ProvisioningConnectionException(String message)
    {
      super(message);
    }

    ProvisioningConnectionException(String message, Exception e)
    {
      super(message, e);
    }
  }

  /**
   * The THROW options reset all cached connections and rethrow. LOG adds the message to the step
   * and lets the caller return null. The FAIL options fail the step, complete it as failed, and
   * let the caller return null.
   */
  private void handleException(Exception e, String key, Behavior option) throws Exception
  {
    makeReadableException(e, key);
    // Every handled error is logged, whichever option applies.
    logger.info(lastException.getMessage());
    if (option == Behavior.THROW_ON_ERROR || option == Behavior.THROW_ON_ERROR_OR_FALSE)
    {
      reset();
      throw lastException;
    }
    else if (option == Behavior.LOG_ON_ERROR)
    {
      deviceStepDetails.message(lastException.getMessage());
    }
    else
    {
      deviceStepDetails.failed("provisioningNiagara", key, lastException);
      deviceStepDetails.complete(BJobState.failed);
    }
  }

  /**
   * This formats the step start time for the default interest name, with date, time, seconds and
   * milliseconds shown.
   */
  private static final BFacets TIMESTAMP_FORMAT = BFacets.make(
    new String[] {
      "timeFormat",
      "showDate",
      "showTime",
      "showSeconds",
      "showMilliseconds"
    },
    new BIDataValue[] {
      BString.make("YYYYMMDD_HHmmss"),
      BBoolean.TRUE,
      BBoolean.TRUE,
      BBoolean.TRUE,
      BBoolean.TRUE,
    });

  private BNiagaraStation niagaraStation;
  private BDeviceStepDetails deviceStepDetails;
  /**
   * The cached objects below are null until acquired and again after reset().
   */
  private BPlatformConnection platformConnection;
  private BDaemonSession daemonSession;
  private BFoxSession foxSession;
  private BFoxClientConnection foxClientConnection;
  private String interestName;
  private BFoxClientConnection.Interest stringInterest;
  /**
   * This holds the most recent handled error. A later successful call does not clear it.
   */
  private Exception lastException;

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private static final Logger logger =
    Logger.getLogger(ProvisioningConnectionUtil.class.getPackage().getName());

  /**
   * This prefix is shared by all lexicon keys, for example "Provisioning.error.daemonSession".
   */
  final private static String KEY_BASE = "Provisioning.error.";
}
