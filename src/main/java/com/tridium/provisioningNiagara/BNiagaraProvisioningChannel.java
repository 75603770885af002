/*
 * Carries platform provisioning commands over Fox, with a client method and a server handler for
 * each command. Client methods (traced "c:") either send one FoxRequest or open a FoxCircuit and
 * exchange messages. Server handlers (traced "s:") are reached through process for single
 * request/response commands or through circuitOpened for circuit commands. The commands cover
 * file-system attributes and distribution passphrase checks, station start/save/stop/kill and
 * console output, the local license and certificate databases, and installable lookup and
 * registration. Circuit messages are tagged by a "type" field, and lists end with an "endOfData"
 * or "end" message that the matching reader waits for. Server handlers find a station by name
 * among the BNiagaraNetwork devices and work through its BPlatformConnection mix-in's daemon
 * session.
 */
package com.tridium.provisioningNiagara;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.fox.encoding.BogCodec;
import com.tridium.fox.encoding.DecoderFactory;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxObject;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.ConsoleInputStream;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.fox.ChunkedInputStream;
import com.tridium.platform.fox.ChunkedOutputStream;
import com.tridium.platform.fox.MessageClient;
import com.tridium.platform.fox.TaskDispatcher;
import com.tridium.platform.fox.TaskListenerClient;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.baja.driver.BDevice;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.naming.BOrd;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.BTypeSpec;

/**
 * BNiagaraProvisioningChannel is the fox channel carrying
 * niagara provisioning commands between client and server.
 */
public class BNiagaraProvisioningChannel
  extends BFoxChannel
{
  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  /**
   * Get type for the object.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraProvisioningChannel.class);

  //////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////

  public BNiagaraProvisioningChannel()
  {
    super("niagaraProv");
  }

  /**
   * Handles the three single-request commands. The command is compared by reference against the
   * CMD_ constants, and any other command raises InvalidCommandException.
   */
  public FoxResponse process(FoxRequest request) throws Exception
  {
    String command = request.command;

    if( command == CMD_getFilesystemAttributes )
      return getFilesystemAttributes(request);
    if( command == CMD_validateDistPassphraseToPlatform )
      return validateDistPassphraseToPlatform(request);
    if( command == CMD_validatePassphraseToDist )
      return validatePassphraseToDist(request);

    throw new InvalidCommandException(command);
  }
  
  /**
   * Handles the commands that run over a circuit. Each handler reads its own request message and
   * writes its replies on the circuit, so the client and server halves must agree on the message
   * order for each command.
   */
  public void circuitOpened(FoxCircuit circuit) throws Exception
  {
    String command = circuit.command;
    
    if( command == CMD_startStation )
      startStation(circuit);
    else if( command == CMD_stopStation )
      stopStation(circuit);
    else if( command == CMD_killStation )
      killStation(circuit);
    else if( command == CMD_saveStation )
      saveStation(circuit);
    else if( command == CMD_getStationOutput )
      getStationOutput(circuit);
    else if( command == CMD_getUpdatedLicenses )
      getUpdatedLicenses(circuit);
    else if( command == CMD_getLicenseSummaries )
      getLicenseSummaries(circuit);
    else if( command == CMD_importLicenseFile )
      importLicenseFile(circuit);
    else if( command == CMD_importLicenseArchiveFile )
      importLicenseArchiveFile(circuit);
    else if( command == CMD_getLicensedHostIds )
      getLicensedHostIds(circuit);
    else if( command == CMD_getLicenses )
      getLicenses(circuit);
    else if( command == CMD_exportLicenses )
      exportLicenses(circuit);
    else if( command == CMD_removeLicense )
      removeLicense(circuit);
    else if( command == CMD_addLicense )
      addLicense(circuit);
    else if( command == CMD_licenseIterator )
      licenseIterator(circuit);
    else if( command == CMD_getCertificateSummaries)
      getCertificateSummaries(circuit);
    else if( command == CMD_addCertificate)
      addCertificate(circuit);
    else if( command == CMD_getInstallableByPath )
      getInstallableByPath(circuit);
    else if( command == CMD_findInstallable )
      findInstallable(circuit);
    else if( command == CMD_getInstallables )
      getInstallables(circuit);
    else if( command == CMD_findInstallables )
      findInstallables(circuit);
    else if( command == CMD_registerInstallable )
      registerInstallable(circuit);
    else if( command == CMD_registerStationInstallable )
      registerStationInstallable(circuit);
    else
      throw new InvalidCommandException(command);
  }
  
////////////////////////////////////////////////////////////////
// getFilesystemAttributes
////////////////////////////////////////////////////////////////

  public BFilesystemAttributes getFilesystemAttributes(String stationName, FilePath path) throws Exception
  {
    // Client side; a "c:" trace prefix marks a client-side call and "s:" marks a server-side
    // handler.
    if( isTraceOn() ) trace("c:getFilesystemAttributes");
    FoxRequest request = makeRequest(CMD_getFilesystemAttributes);
    request.add("stationName", stationName);
    request.add("path", path.getBody());
    // "attributes" is optional because the server leaves it out when no station has the given
    // name. In that case this method returns null instead of failing.
    FoxObject attributesObj = (FoxObject) sendSync(request).getOptional("attributes");

    if (attributesObj == null)
      return null;
    else
      return (BFilesystemAttributes) DecoderFactory.decode(attributesObj,null);
  }

  /**
   * Server side. A station name that matches no device gives an empty response, which the client
   * turns into null.
   */
  public FoxResponse getFilesystemAttributes(FoxRequest request) throws Exception
  {
    FoxResponse response = new FoxResponse(request);
    FilePath path = new FilePath(request.getString("path"));
    BNiagaraStation station = getStation(request);

    if( station != null )
    {
      // The path is resolved on the station's host through its platform daemon session, not in
      // this VM's file system.
      BFilesystemAttributes attributes = DaemonFileUtil.getFilesystemAttributes(
        ((BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE)).getDaemonSession(), path);
      BogCodec.add(response, "attributes", attributes, null);
    }

    return response;
  }
  
////////////////////////////////////////////////////////////////
// passphrase checks
////////////////////////////////////////////////////////////////

  /**
   * True if the dist at path (in this station's file space) can be installed on the
   * named station's host as it is: not encoded, or encoded with the host's system passphrase.
   */
  public boolean validateDistPassphraseToPlatform(String stationName, FilePath path) throws Exception
  {
    if( isTraceOn() ) trace("c:validateDistPassphraseToPlatform");
    FoxRequest request = makeRequest(CMD_validateDistPassphraseToPlatform);
    request.add("stationName", stationName);
    request.add("path", path.getBody());
    return sendSync(request).getBoolean("valid");
  }

  /**
   * Server side. The dist is looked up before the station, so a missing file raises IOException
   * and no response is built.
   */
  public FoxResponse validateDistPassphraseToPlatform(FoxRequest request) throws Exception
  {
    FoxResponse response = new FoxResponse(request);
    PBEEncodingInfo encodingInfo = getDistEncodingInfo(request);
    BNiagaraStation station = getStation(request);
    // A missing station leaves the session null, so an encoded dist then validates as false.
    BDaemonSession session = station == null ? null : ((BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE)).getDaemonSession();
    // Null encoding info means the dist is not encoded and is valid for any host. An encoded dist
    // is valid only when the station exists and its daemon session accepts the info against the
    // host's system passphrase. For example, an encoded dist with an unknown station name gives
    // false.
    response.add("valid", encodingInfo == null || (session != null && session.validateSystemPassPhrase(encodingInfo)));
    return response;
  }

  /**
   * True if the dist at path (in this station's file space) is not encoded, or encoded with the passphrase.
   */
  public boolean validatePassphraseToDist(FilePath path, BPassword passphrase) throws Exception
  {
    if( isTraceOn() ) trace("c:validatePassphraseToDist");
    FoxRequest request = makeRequest(CMD_validatePassphraseToDist);
    request.add("path", path.getBody());
    // The passphrase travels as an encoded BPassword object, not as a plain string field.
    BogCodec.add(request, "passphrase", passphrase, null);
    return sendSync(request).getBoolean("valid");
  }

  public FoxResponse validatePassphraseToDist(FoxRequest request) throws Exception
  {
    FoxResponse response = new FoxResponse(request);
    PBEEncodingInfo encodingInfo = getDistEncodingInfo(request);
    BPassword passphrase = (BPassword) DecoderFactory.decode(request, "passphrase", null);
    // An unencoded dist (null info) accepts any passphrase. Otherwise the decoded password value
    // must match the dist's encoding info.
    response.add("valid", encodingInfo == null || encodingInfo.matches(passphrase.getValue()));
    return response;
  }

  /**
   * Resolves the path in this VM's BFileSystem and reads the PBE encoding info from the
   * distribution manifest; callers treat a null result as unencoded. A missing file raises
   * IOException, and a file that BInstallable.make does not turn into a BDistribution fails the
   * cast.
   */
  private PBEEncodingInfo getDistEncodingInfo(FoxMessage msg) throws Exception
  {
    BIFile file = BFileSystem.INSTANCE.findFile(new FilePath(msg.getString("path")));
    if( file == null )
      throw new IOException("File not found: " + msg.getString("path"));
    return ((BDistribution) BInstallable.make(file)).getManifest().getPBEEncodingInfo();
  }

////////////////////////////////////////////////////////////////
// stationControl
////////////////////////////////////////////////////////////////
  
  public void startStation(String stationName, ICancelHint hint, DaemonSessionTaskListener taskListener) throws Exception
  {
    if( isTraceOn() ) trace("c:startStation");
    // Blocks in stationControl until the server sends its end message, or throws if the hint is
    // canceled between messages.
    stationControl(CMD_startStation, stationName, hint, taskListener);
  }

  public void startStation(FoxCircuit circuit) throws Exception
  {
    // The single request message must be read before anything is written back.
    FoxMessage msg = circuit.readMessage();
    if( isTraceOn() ) trace("s:startStation");
    
    BStationSurrogate surrogate = getStationSurrogate(msg);
    // If no station has that name, no action runs, but the end message is still sent so the client
    // loop in stationControl finishes.
    if( surrogate != null )
      surrogate.startStation(null, new TaskDispatcher(circuit));
    
    // The end message tells stationControl to stop reading. It is written only after the surrogate
    // call returns.
    FoxMessage end = new FoxMessage();
    end.add("type", "end");
    circuit.writeMessage(end);
    circuit.flush();
  }
  
  public void saveStation(String stationName, ICancelHint hint, DaemonSessionTaskListener taskListener) throws Exception
  {
    if( isTraceOn() ) trace("c:saveStation");
    // Same exchange as startStation, with the save command.
    stationControl(CMD_saveStation, stationName, hint, taskListener);
  }

  public void saveStation(FoxCircuit circuit) throws Exception
  {
    FoxMessage msg = circuit.readMessage();
    if( isTraceOn() ) trace("s:saveStation");
    
    BStationSurrogate surrogate = getStationSurrogate(msg);
    if( surrogate != null )
      surrogate.saveStation(null, new TaskDispatcher(circuit));
    
    FoxMessage end = new FoxMessage();
    end.add("type", "end");
    circuit.writeMessage(end);
    circuit.flush();
  }

  public void stopStation(String stationName, ICancelHint hint, DaemonSessionTaskListener taskListener) throws Exception
  {
    if( isTraceOn() ) trace("c:stopStation");
    // Same exchange as startStation, with the stop command.
    stationControl(CMD_stopStation, stationName, hint, taskListener);
  }

  public void stopStation(FoxCircuit circuit) throws Exception
  {
    FoxMessage msg = circuit.readMessage();
    if( isTraceOn() ) trace("s:stopStation");
    BStationSurrogate surrogate = getStationSurrogate(msg);
    // Unlike start, save and kill, stop passes a shutdown cancel hint built by BStationProxy
    // instead of null.
    if( surrogate != null )
      surrogate.stopStation(BStationProxy.stationShutdownCancelHint(null, null), new TaskDispatcher(circuit));
    FoxMessage end = new FoxMessage();
    end.add("type", "end");
    circuit.writeMessage(end);
    circuit.flush();
  }
  
  public void killStation(String stationName, ICancelHint hint, DaemonSessionTaskListener taskListener) throws Exception
  {
    if( isTraceOn() ) trace("c:killStation");
    // Same exchange as startStation, with the kill command.
    stationControl(CMD_killStation, stationName, hint, taskListener);
  }

  public void killStation(FoxCircuit circuit) throws Exception
  {
    FoxMessage msg = circuit.readMessage();
    if( isTraceOn() ) trace("s:killStation");
    
    BStationSurrogate surrogate = getStationSurrogate(msg);
    if( surrogate != null )
      surrogate.killStation(null, new TaskDispatcher(circuit));
    
    FoxMessage end = new FoxMessage();
    end.add("type", "end");
    circuit.writeMessage(end);
    circuit.flush();
  }
  
////////////////////////////////////////////////////////////////
// getStationOutput
////////////////////////////////////////////////////////////////

  public InputStream getStationOutput(String stationName, boolean follow, boolean updatesOnly) throws Exception
  {
    // No end message is sent on this circuit. The returned stream carries the length-prefixed
    // frames written by the server handler below, wrapped by ConsoleInputStream.
    if( isTraceOn() ) trace("c:getStationOutput");
    FoxCircuit circuit = openCircuit(CMD_getStationOutput);
    FoxMessage msg = new FoxMessage();
    msg.add("stationName", stationName);
    msg.add("follow", follow);
    msg.add("updatesOnly", updatesOnly);
    circuit.writeMessage(msg);
    circuit.flush();
    return ConsoleInputStream.make(circuit.getInputStream());
  }
  
  public void getStationOutput(FoxCircuit circuit) throws Exception
  {
    FoxMessage msg = circuit.readMessage();
    if( isTraceOn() ) trace("s:getStationOutput");

    // follow and updatesOnly are passed straight to the surrogate, which decides what output it
    // produces.
    boolean follow = msg.getBoolean("follow");
    boolean updatesOnly = msg.getBoolean("updatesOnly");

    // An unknown station sends nothing at all and leaves the circuit open.
    BStationSurrogate surrogate = getStationSurrogate(msg);
    if( surrogate != null )
    {
      InputStream in = surrogate.getStationOutput(follow, updatesOnly);
      OutputStream out = circuit.getOutputStream();

      try
      {
        // use a lightweight escape protocol to ensure
        // data flows to client in a timely manner
        byte buf[] = new byte[4096];
        // A zero-length header is a keep-alive frame that carries no data. It is sent when nothing
        // has been written for more than 500 ticks, so the client keeps seeing traffic while the
        // station is quiet.
        byte eofBuf[] = new byte[] { 0, 0, 0, 0 };
        // Tracks when the last frame went out. Both the zero-read path and the timeout path
        // compare against it.
        long lastWrite = Clock.ticks();

        loop:
        while(true)
        {
          try
          {
            // A read can return 0 or throw InterruptedIOException when no output is ready. Both
            // cases fall through to the keep-alive check.
            int n = in.read(buf, 0, buf.length);
            // A negative count means the station output has ended. The loop exits and the finally
            // block closes both streams.
            if (n < 0)
              break loop;

            // if no new data
            if (n == 0)
            {
              long now = Clock.ticks();
              if (now - lastWrite > 500)
              {
                out.write(eofBuf, 0, 4);
                lastWrite = now;
              }
            }
            else
            {
              // The frame header is the byte count as four big-endian bytes. For example, n = 4096
              // (0x1000) is written as 0, 0, 16, 0, followed by 4096 data bytes.
              out.write((n >>> 24) & 0xff);
              out.write((n >>> 16) & 0xff);
              out.write((n >>>  8) & 0xff);
              out.write((n >>>  0) & 0xff);
              out.write(buf, 0, n);
              lastWrite = Clock.ticks();
            }

            // Flushing both the stream and the circuit on every pass keeps small frames from
            // sitting in buffers.
            out.flush();
            circuit.flush();
          }
          catch (InterruptedIOException e)
          {
            // A read timeout is not an end of output. It only sends a keep-alive if 500 ticks have
            // passed since the last write, and then the loop reads again.
            long now = Clock.ticks();
            if (now - lastWrite > 500)
            {
              out.write(eofBuf, 0, 4);
              out.flush();
              circuit.flush();
              lastWrite = now;
            }
          }
        }
      }
      catch(IOException e) {}
      finally
      {
        // Reached at end of output or after any IOException, which is swallowed without reply.
        // Each close is attempted on its own, and close failures are ignored.
        try { in.close(); }  catch(Exception e) {}
        try { out.close(); } catch(Exception e) {}
      }
    }

    // note we don't end the circuit
  }
  
////////////////////////////////////////////////////////////////
// stationControl
////////////////////////////////////////////////////////////////

  private void stationControl(String cmd, String stationName, ICancelHint hint, DaemonSessionTaskListener taskListener) throws Exception
  {
    // Client half of start/save/stop/kill. It sends the station name and then reads until the
    // server's end message.
    FoxCircuit circuit = openCircuit(cmd);
    FoxMessage msg = new FoxMessage();
    msg.add("stationName", stationName);
    // The task client wraps the caller's listener and consumes progress messages. It is closed in
    // the finally block whether the loop ends normally, by cancel or by an error.
    TaskListenerClient taskClient = new TaskListenerClient(taskListener);
    circuit.writeMessage(msg);
    circuit.flush();
    try
    {
      while(true)
      {
        // Cancellation is checked only between messages, so a readMessage that is already blocked
        // is not interrupted.
        if( hint != null && hint.isCanceled() )
          throw new ICancelHint.CanceledException();
        FoxMessage response = circuit.readMessage();
        // Messages the task client handles are consumed. Any other message is ignored unless its
        // type is "end", which ends the loop.
        if( !taskClient.handleMessage(response) && response.getString("type").equals("end") )
        {
          break;
        }
      }
    }
    finally
    {
      taskClient.close();
    }
  }
  
  /**
   * Linear search of the BNiagaraNetwork service's devices for an exact station name match. The
   * first match wins, and null means no device has that name. Every device is cast to
   * BNiagaraStation as it is checked.
   */
  private BNiagaraStation getStation(FoxMessage msg) throws Exception
  {
    String stationName = msg.getString("stationName");
    BNiagaraNetwork network = (BNiagaraNetwork) Sys.getService(BNiagaraNetwork.TYPE);
    BDevice[] devices = network.getDevices();
    for(int i=0; i<devices.length; i++)
    {
      BNiagaraStation station = (BNiagaraStation) devices[i];
      if( station.getStationName().equals(stationName) )
        return station;
    }
    return null;
  }
  
  /**
   * Returns null when no station matches, and every handler treats that as nothing to do.
   * Otherwise the surrogate is built from the station's BPlatformConnection daemon session and its
   * name.
   */
  private BStationSurrogate getStationSurrogate(FoxMessage msg) throws Exception
  {
    BNiagaraStation station = getStation(msg);
    if( station == null )
      return null;
    BPlatformConnection platCon = (BPlatformConnection) station.getMixIn(BPlatformConnection.TYPE);
    return BStationSurrogate.make(platCon.getDaemonSession(), station.getStationName());
  }

////////////////////////////////////////////////////////////////
// License Methods
////////////////////////////////////////////////////////////////

  public VendorLicense[] getUpdatedLicenses(BEnvLicenseSummary[] q) throws Exception
  {
    // All summaries and the closing endOfData are written before any reply is read, then licenses
    // are collected until the server's endOfData.
    if( isTraceOn() ) trace("c:getUpdatedLicenses");
    FoxCircuit circuit = openCircuit(CMD_getUpdatedLicenses);
    for(int i=0; i<q.length; i++)
      writeLicenseSummaryMessage(circuit, q[i]);
    writeEndOfDataMessage(circuit);
    circuit.flush();

    // The cached Class gives the Array a VendorLicense component type, so the cast of trim() below
    // yields a VendorLicense[].
    Array licenses = new Array(vendorLicenseClass == null ? (vendorLicenseClass = classForName("com.tridium.sys.license.dom.VendorLicense")) : vendorLicenseClass);
    VendorLicense license = readLicense(circuit);
    while( license != null )
    {
      licenses.add(license);
      license = readLicense(circuit);
    }
    return (VendorLicense[]) licenses.trim();
  }

  /**
   * Summaries are handled one at a time as they arrive, and the updated licenses for each are
   * written back immediately. A single endOfData goes back only after the client's endOfData has
   * been read.
   */
  public void getUpdatedLicenses(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:getUpdatedLicenses");

    BEnvLicenseSummary summary = readLicenseSummary(circuit);
    while( summary != null )
    {
      // Each summary is checked on its own against the local license database by wrapping it in a
      // one-element array.
      VendorLicense[] updatedLicenses = PortalLicenseUtil.getUpdatedLicenses(new BEnvLicenseSummary[]{summary}, LicenseDatabase.LOCAL_INSTANCE);
      for(int i=0; i<updatedLicenses.length; i++)
        writeLicenseMessage(circuit, updatedLicenses[i]);
      summary = readLicenseSummary(circuit);
    }
    writeEndOfDataMessage(circuit);
    circuit.flush();
  }

  /**
   * All host ids go in one query message as repeated "hostId" fields. An empty array makes the
   * server reply with only endOfData, giving an empty result.
   */
  public BEnvLicenseSummary[] getLicenseSummaries(String[] hostIds) throws Exception
  {
    if( isTraceOn() ) trace("c:getLicenseSummaries");
    FoxCircuit circuit = openCircuit(CMD_getLicenseSummaries);
    FoxMessage query = new FoxMessage();
    for (int i = 0; i < hostIds.length; i++)
      query.add("hostId", hostIds[i]);
    circuit.writeMessage(query);
    circuit.flush();

    // Same lazy Class caching as for licenses, so trim() produces a BEnvLicenseSummary[].
    Array summaries = new Array(bEnvLicenseSummaryClass == null ? (bEnvLicenseSummaryClass = classForName("com.tridium.platform.license.BEnvLicenseSummary")) : bEnvLicenseSummaryClass);
    BEnvLicenseSummary summary = readLicenseSummary(circuit);
    while( summary != null )
    {
      summaries.add(summary);
      summary = readLicenseSummary(circuit);
    }
    return (BEnvLicenseSummary[]) summaries.trim();
  }

  /**
   * For each requested host id, builds summaries from that host's local licenses and streams them.
   * Ids with no licenses contribute nothing.
   */
  public void getLicenseSummaries(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:getLicenseSummaries");
    FoxMessage query = circuit.readMessage();
    String[] hostIds = query.listStrings("hostId");
    BEnvLicenseSummary[] summaries;
    for (int i = 0; i < hostIds.length; i++)
    {
      summaries = BEnvLicenseSummary.make(LicenseDatabase.LOCAL_INSTANCE.getLicenses(hostIds[i]));
      for (int j = 0; j < summaries.length; j++)
        writeLicenseSummaryMessage(circuit, summaries[j]);
    }
    writeEndOfDataMessage(circuit);
    circuit.flush();
  }

  /**
   * Opening the circuit is the whole request; no message is written before reading summaries until
   * endOfData.
   */
  public BCertificateSummary[] getCertificateSummaries() throws Exception
  {
    if( isTraceOn() ) trace("c:getCertificateSummaries");
    FoxCircuit circuit = openCircuit(CMD_getCertificateSummaries);
    // Cached Class so trim() yields a BCertificateSummary[].
    Array cert = new Array(bCertificateSummaryClass == null ? (bCertificateSummaryClass = classForName("com.tridium.platform.license.BCertificateSummary")) : bCertificateSummaryClass);
    BCertificateSummary summary = readCertSummary(circuit);
    while( summary != null )
    {
      cert.add(summary);
      summary = readCertSummary(circuit);
    }
    return (BCertificateSummary[]) cert.trim();
  }

  /**
   * Streams a summary of every certificate in the local certificate database, then endOfData.
   */
  public void getCertificateSummaries(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:getCertificateSummaries");
    BCertificateSummary[] cert = BCertificateSummary.make(CertificateDatabase.LOCAL_INSTANCE.getCertificates());
    for (int i = 0; i < cert.length; i++)
      writeCertSummaryMessage(circuit, cert[i]);
    writeEndOfDataMessage(circuit);
    circuit.flush();;
  }

  /**
   * The command is chosen by file type: a single license file or a license archive. Any other type
   * is rejected before a circuit opens.
   */
  public void importLicenseFile(BIFile fileObj) throws Exception
  {
    if( isTraceOn() ) trace("c:importLicenseFile");
    FoxCircuit circuit;
    if( fileObj instanceof BLicenseFile )
      circuit = openCircuit(CMD_importLicenseFile);
    else if( fileObj instanceof BLicenseArchiveFile )
      circuit = openCircuit(CMD_importLicenseArchiveFile);
    else
      throw new IllegalArgumentException(fileObj.getFilePath().getBody()+" is not a valid license file");
    // The file is piped into a chunked stream on the circuit. Both streams are closed in the
    // finally block, and no reply is read.
    InputStream in = fileObj.getInputStream();
    ChunkedOutputStream out = new ChunkedOutputStream(circuit);
    try { FileUtil.pipe(in, fileObj.getSize(), out); }
    finally { try{in.close();} catch(Exception e){} try{out.close();} catch(Exception e){} }
  }

  /**
   * Reads the whole chunked stream as one vendor license and adds it to the local database. The
   * add result is not sent back.
   */
  public void importLicenseFile(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:importLicenseFile");

    VendorLicense toImport = VendorLicense.make("provClient", new ChunkedInputStream(circuit), true);
    LicenseDatabase.LOCAL_INSTANCE.add(toImport);
  }

  public void importLicenseArchiveFile(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:importLicenseArchiveFile");

    // read the license archive on the Fox Circuit
    ChunkedInputStream in = new ChunkedInputStream(circuit);

    // import it
    LicenseDatabase.LOCAL_INSTANCE.importLicenses(in);
  }

  public String[] getLicensedHostIds() throws Exception
  {
    if( isTraceOn() ) trace("c:getLicensedHostIds");
    // Nothing is sent; the server's single reply holds one "hostId" field per licensed host.
    return openCircuit(CMD_getLicensedHostIds).readMessage().listStrings("hostId");
  }

  public void getLicensedHostIds(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:getLicensedHostIds");
    // Every host id known to the local license database goes into one message.
    String[] hostIds = LicenseDatabase.LOCAL_INSTANCE.getHostIds();
    FoxMessage msg = new FoxMessage();
    for (int i = 0; i < hostIds.length; i++)
      msg.add("hostId", hostIds[i]);
    circuit.writeMessage(msg);
    circuit.flush();
  }

  /**
   * Sends one host id, then reads licenses until endOfData.
   */
  public VendorLicense[] getLicenses(String hostId) throws Exception
  {
    if( isTraceOn() ) trace("c:getLicenses");
    FoxCircuit circuit = openCircuit(CMD_getLicenses);
    FoxMessage msg = new FoxMessage();
    msg.add("hostId", hostId);
    circuit.writeMessage(msg);
    circuit.flush();
    Array licenses = new Array(vendorLicenseClass == null ? (vendorLicenseClass = classForName("com.tridium.sys.license.dom.VendorLicense")) : vendorLicenseClass);

    VendorLicense license;
    while ((license = readLicense(circuit)) != null)
      licenses.add(license);

    return (VendorLicense[]) licenses.trim();
  }

  public void getLicenses(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:getLicenses");
    FoxMessage msg = circuit.readMessage();
    // Streams each local license for the requested host, then endOfData.
    VendorLicense[] licenses = LicenseDatabase.LOCAL_INSTANCE.getLicenses(msg.getString("hostId"));
    for (int i = 0; i < licenses.length; i++)
      writeLicenseMessage(circuit, licenses[i]);
    writeEndOfDataMessage(circuit);
  }

  /**
   * Requests every license as a chunked export and pipes it into the caller's stream. The caller's
   * stream is closed here too, even on failure.
   */
  public void exportLicenses(OutputStream out) throws Exception
  {
    if( isTraceOn() ) trace("c:exportLicenses");
    FoxCircuit circuit = openCircuit(CMD_exportLicenses);
    FoxMessage query = new FoxMessage();
    query.add("scope", "all");
    circuit.writeMessage(query);
    circuit.flush();
    InputStream in = new ChunkedInputStream(circuit);
    try { FileUtil.pipe(in, out); }
    finally { try{in.close();} catch(Exception e){} try{out.close();} catch(Exception e){} }
  }

  /**
   * Same as the export-all form but scoped to the given host ids; the caller's stream is closed
   * afterwards as well.
   */
  public void exportLicenses(String[] hostIds, OutputStream out) throws Exception
  {
    if( isTraceOn() ) trace("c:exportLicenses");
    FoxCircuit circuit = openCircuit(CMD_exportLicenses);
    FoxMessage query = new FoxMessage();
    query.add("scope", "hostIds");
    for (int i = 0; i < hostIds.length; i++)
      query.add("hostId", hostIds[i]);
    circuit.writeMessage(query);
    circuit.flush();
    InputStream in = new ChunkedInputStream(circuit);
    try { FileUtil.pipe(in, out); }
    finally { try{in.close();} catch(Exception e){} try{out.close();} catch(Exception e){} }
  }

  public void exportLicenses(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:exportLicenses");
    FoxMessage query = circuit.readMessage();
    OutputStream out = new ChunkedOutputStream(circuit);
    try
    {
      // Only the exact scope "all" exports everything. Any other scope exports just the listed
      // host ids.
      if (query.getString("scope").equals("all"))
        LicenseDatabase.LOCAL_INSTANCE.exportLicenses(out);
      else
        LicenseDatabase.LOCAL_INSTANCE.exportLicenses(query.listStrings("hostId"), out);
    }
    finally { try{out.close();} catch(Exception e){} }
  }

  public void removeLicense(VendorLicense l) throws Exception
  {
    if( isTraceOn() ) trace("c:removeLicense");
    // One-way: the license is written and no reply is awaited.
    writeLicenseMessage(openCircuit(CMD_removeLicense), l);
  }

  public void removeLicense(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:removeLicense");
    // Reads the one license message and removes it from the local database. Nothing is written
    // back.
    LicenseDatabase.LOCAL_INSTANCE.remove(readLicense(circuit));
  }

  public boolean addLicense(VendorLicense l) throws Exception
  {
    if( isTraceOn() ) trace("c:addLicense");
    FoxCircuit circuit = openCircuit(CMD_addLicense);
    writeLicenseMessage(circuit, l);
    // Blocks for the single reply, whose "result" is the boolean returned by the server's database
    // add.
    FoxMessage result = circuit.readMessage();
    return result.getBoolean("result");
  }

  public void addLicense(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:addLicense");
    FoxMessage msg = new FoxMessage();
    msg.add("result", LicenseDatabase.LOCAL_INSTANCE.add(readLicense(circuit)));
    circuit.writeMessage(msg);
    circuit.flush();
  }

////////////////////////////////////////////////////////////////
// Certificate Specific Methods
////////////////////////////////////////////////////////////////

  public boolean addCertificate(VendorCertificate c) throws Exception
  {
    if( isTraceOn() ) trace("c:addCertificate");
    FoxCircuit circuit = openCircuit(CMD_addCertificate);
    // Blocks for one reply; "result" carries the outcome of the server's certificate database add.
    writeCertificateMessage(circuit, c);
    FoxMessage msg = circuit.readMessage();
    return msg.getBoolean("result");
  }
  
  public void addCertificate(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:addCertificate");
    FoxMessage result = new FoxMessage();
    // The certificate message is read and added, and the add result is written back in one
    // message.
    result.add("result", CertificateDatabase.LOCAL_INSTANCE.add(readCertificate(circuit)));
    circuit.writeMessage(result);
    circuit.flush();
  }
  
////////////////////////////////////////////////////////////////
// LicenseIterator
////////////////////////////////////////////////////////////////

  public Iterator licenseIterator() throws Exception
  {
    if( isTraceOn() ) trace("c:licenseIterator");
    // The iterator reads from the circuit lazily, one license per hasNext, so the server's stream
    // is consumed only as far as the caller iterates.
    return new LicenseIterator(openCircuit(CMD_licenseIterator));
  }

  public void licenseIterator(FoxCircuit circuit) throws Exception
  {
    if( isTraceOn() ) trace("s:licenseIterator");
    // Streams every license in the local database, then endOfData.
    Iterator it = LicenseDatabase.LOCAL_INSTANCE.iterator();
    while(it.hasNext())
    {
      VendorLicense license = (VendorLicense) it.next();
      writeLicenseMessage(circuit, license);
    }
    writeEndOfDataMessage(circuit);
  }

  /**
   * Client-side lazy iterator over the licenseIterator stream. A null circuit marks that the
   * stream is exhausted, and nextObject holds one license read ahead.
   */
  private class LicenseIterator implements Iterator
  {
    public LicenseIterator(FoxCircuit c)
    {
      circuit = c;
    }

    public boolean hasNext()
    {
      // Once exhausted or failed, it keeps returning false without touching the circuit.
      if( circuit == null ) return false;
      if( nextObject == null )
      {

        try
        {
          // readLicense returns null on endOfData, which ends the iteration for good.
          nextObject = readLicense(circuit);
          if( nextObject != null ) return true;
          circuit = null;
          return false;
        }
        catch(Exception e)
        {
          // A read failure is printed and treated as the end of iteration instead of being thrown,
          // because Iterator.hasNext cannot throw checked exceptions.
          circuit = null;
          nextObject = null;
          e.printStackTrace();
          return false;
        }
      }
      else return true;
    }

    /**
     * Returns null instead of throwing NoSuchElementException when no license is left.
     */
    public Object next()
    {
      if( hasNext() )
      {
        VendorLicense license = nextObject;
        // Clearing the read-ahead slot makes the next hasNext read a fresh license from the
        // circuit.
        nextObject = null;
        return license;
      }
      else return null;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    private VendorLicense nextObject = null;
    private FoxCircuit circuit;
  }

////////////////////////////////////////////////////////////////
// License Specific Methods
////////////////////////////////////////////////////////////////

  private void writeLicenseSummaryMessage(FoxCircuit c, BEnvLicenseSummary summary) throws Exception
  {
    // Summaries are sent as encoded objects under "data", tagged "licenseSummary" for
    // readLicenseSummary.
    FoxMessage msg = new FoxMessage();
    msg.add("type", "licenseSummary");
    BogCodec.add(msg, "data", summary, null);
    c.writeMessage(msg);

  }

  private BEnvLicenseSummary readLicenseSummary(FoxCircuit circuit) throws Exception
  {
    // Blocks until a licenseSummary or endOfData message arrives. Messages of any other type are
    // skipped, and endOfData gives null.
    for (FoxMessage msg = circuit.readMessage(); ; msg = circuit.readMessage())
    {
      if (msg.getString("type").equals("licenseSummary"))
        return (BEnvLicenseSummary) DecoderFactory.decode(msg, "data", null);
      if (msg.getString("type").equals("endOfData"))
        return null;
    }
  }

  private void writeCertSummaryMessage(FoxCircuit c, BCertificateSummary cert) throws Exception
  {
    FoxMessage msg = new FoxMessage();
    msg.add("type", "certSummary");
    BogCodec.add(msg, "data", cert, null);
    c.writeMessage(msg);

  }

  private BCertificateSummary readCertSummary(FoxCircuit circuit) throws Exception
  {
    // Same skip-until-match loop as for license summaries, keyed on "certSummary".
    for (FoxMessage msg = circuit.readMessage(); ; msg = circuit.readMessage())
    {
      if (msg.getString("type").equals("certSummary"))
        return (BCertificateSummary) DecoderFactory.decode(msg, "data", null);
      if (msg.getString("type").equals("endOfData"))
        return null;
    }
  }

  /**
   * The license is saved into a byte blob under "data"; readLicense parses the same blob back.
   */
  private void writeLicenseMessage(FoxCircuit c, VendorLicense l) throws Exception
  {
    FoxMessage msg = new FoxMessage();
    msg.add("type", "license");
    ByteArrayOutputStream licenseData = new ByteArrayOutputStream();
    l.save(licenseData, true);
    msg.add("data", licenseData.toByteArray());
    c.writeMessage(msg);
  }

  private VendorLicense readLicense(FoxCircuit circuit) throws Exception
  {
    // Skips other message types and returns null on endOfData. A "license" message is parsed from
    // its "data" blob.
    for (FoxMessage msg = circuit.readMessage(); ; msg = circuit.readMessage())
    {
      if (msg.getString("type").equals("license"))
        return VendorLicense.make("provisioning", new ByteArrayInputStream(msg.getBlob("data")), true);
      if (msg.getString("type").equals("endOfData"))
        return null;
    }
  }

  private void writeCertificateMessage(FoxCircuit c, VendorCertificate vCert) throws Exception
  {
    // Same blob framing as licenses, tagged "certificate".
    FoxMessage msg = new FoxMessage();
    msg.add("type", "certificate");
    ByteArrayOutputStream certData = new ByteArrayOutputStream();
    vCert.save(certData, true);
    msg.add("data", certData.toByteArray());
    c.writeMessage(msg);
  }

  private VendorCertificate readCertificate(FoxCircuit circuit) throws Exception
  {
    // Skip-until-match reader for a certificate; endOfData gives null.
    for (FoxMessage msg = circuit.readMessage(); ; msg = circuit.readMessage())
    {
      if (msg.getString("type").equals("certificate"))
        return VendorCertificate.make("provisioning", new ByteArrayInputStream(msg.getBlob("data")), true);
      if (msg.getString("type").equals("endOfData"))
        return null;
    }
  }

  /**
   * Terminator recognised by every read helper above. It does not flush, so callers flush when the
   * reply must go out now.
   */
  private void writeEndOfDataMessage(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage msg = new FoxMessage();
    msg.add("type", "endOfData");

    circuit.writeMessage(msg);
  }
  
////////////////////////////////////////////////////////////////
// Installable management methods
////////////////////////////////////////////////////////////////
  

  public BInstallable getInstallableByPath(FilePath filePath)
    throws Exception
  {
    if (isTraceOn())
    {
      trace("c:getInstallableByPath");
    }

    // One request message with the path body, one reply with a status and, when found, an encoded
    // payload.
    FoxCircuit circuit = openCircuit(CMD_getInstallableByPath);

    FoxMessage msg = new FoxMessage();
    msg.add("pathString", filePath.getBody());

    circuit.writeMessage(msg);
    circuit.flush();

    FoxMessage reply = circuit.readMessage();

    String status = reply.getString("status");
    // "notFound" becomes null. Any other status is read as a payload.
    if ("notFound".equals(status))
    {
      return null;
    }

    return (BInstallable) DecoderFactory.decode(reply, "payload", null);
  }

  public void getInstallableByPath(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage msg = circuit.readMessage();

    if (isTraceOn())
    {
      trace("s:getInstallableByPath");
    }

    // The path is resolved in the server's own file system.
    FilePath filePath = new FilePath(msg.getString("pathString"));

    BIFile file = BFileSystem.INSTANCE.findFile(filePath);
    BInstallable installable = null;
    // A missing file, or one that BInstallable.make returns null for, is both reported as
    // notFound.
    if (file != null)
    {
      installable = BInstallable.make(file);
    }

    FoxMessage reply = new FoxMessage();
    if (installable == null)
    {
      reply.add("status", "notFound");
    }
    else
    {
      reply.add("status", "ok");
      BogCodec.add(reply, "payload", installable, null); 
    }

    circuit.writeMessage(reply);
    circuit.flush();
  }

  /**
   * Sends only metadata and the file ord, not file bytes, so the server must be able to resolve
   * the ord itself. Task messages are passed to the listener until the status message arrives.
   */
  public void registerStationInstallable(BInstallable installable, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    if (isTraceOn())
    {
      trace("c:registerInstallable");
    }

    // Rejects an installable with a null file ord before any circuit opens.
    if(installable.getInstallableFileOrd().isNull())
    {
      throw new IllegalArgumentException("Installable has no associated file");
    }

    FoxCircuit circuit = openCircuit(CMD_registerStationInstallable);

    FoxMessage msg = new FoxMessage();
    msg.add("name", installable.getInstallableName());
    msg.add("fileName", installable.getInstallableFileName());
    BogCodec.add(msg, "version", installable.getVersion(), null);
    BogCodec.add(msg, "typeSpec", installable.getType().getTypeSpec(), null);
    BogCodec.add(msg, "fileOrd", installable.getInstallableFileOrd(), null);
      
    circuit.writeMessage(msg);
    circuit.flush();

    TaskListenerClient taskClient = new TaskListenerClient(taskListener);
    try
    {
      while (true)
      {
        // Loops until a message of type "status"; the status value itself is not examined.
        FoxMessage stationReply = circuit.readMessage();
        if("status".equals(stationReply.getString("type")))
          break;
        taskClient.handleMessage(stationReply);
      }
    }
    finally
    {
      taskClient.close();
    }
  }

  public void registerStationInstallable(FoxCircuit circuit)
    throws Exception
  {
    // The request message is read first so the dispatcher below writes only after it.
    FoxMessage linMsg = circuit.readMessage();

    if (isTraceOn())
    {
      trace("s:registerStationInstallable");
    }

    try
    {
      String name = linMsg.getString("name");
      BVersion version = (BVersion) DecoderFactory.decode(linMsg, "version", null);
      BTypeSpec typeSpec = (BTypeSpec) DecoderFactory.decode(linMsg, "typeSpec", null);
      BOrd fileOrd = (BOrd) DecoderFactory.decode(linMsg, "fileOrd", null);

      TaskDispatcher dispatcher = new TaskDispatcher(circuit);

      // Looks for an already registered installable with the same name, vendor version and
      // resolved type. Lookup progress goes to the client through the dispatcher.
      BInstallable existingInstallable = LocalInstallableRegistry.getInstance().findInstallable(
        name,
        version.getVendorVersion(),
        typeSpec.getResolvedType(),
        dispatcher);

      FoxMessage status = new FoxMessage();

      if (existingInstallable == null)
      {
        // The ord is resolved on this side, and the resulting object is cast to BIFile.
        BIFile file = (BIFile) fileOrd.get();
        BInstallable installable = BInstallable.make(file);
        // A file that BInstallable.make does not recognise is skipped without error.
        if(installable != null)
          LocalInstallableRegistry.getInstance().register(installable, null);
      }

      // Status "ok" is sent whether or not anything was registered. An exception before this point
      // sends no status, but the finally still closes the circuit.
      status.add("type", "status");
      status.add("status", "ok");
      circuit.writeMessage(status);
      circuit.flush();
    }
    finally
    {
      circuit.close();
    }
  }
  
  public void registerInstallable(BInstallable installable, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    if (isTraceOn())
    {
      trace("c:registerInstallable");
    }

    if(installable.getInstallableFileOrd().isNull())
    {
      throw new IllegalArgumentException("Installable has no associated file");
    }
    
    // The file is resolved here because its bytes are streamed from this side, so it must live in
    // a local file store.
    BIFile file = (BIFile)installable.getInstallableFileOrd().get();
    if(file == null || !(file.getStore() instanceof BLocalFileStore))
      throw new IllegalArgumentException("Installable is not a local file");

    FoxCircuit circuit = openCircuit(CMD_registerInstallable);

    FoxMessage msg = new FoxMessage();
    msg.add("name", installable.getInstallableName());
    msg.add("fileName", installable.getInstallableFileName());
    BogCodec.add(msg, "version", installable.getVersion(), null);
    BogCodec.add(msg, "typeSpec", installable.getType().getTypeSpec(), null);
      
    circuit.writeMessage(msg);
    circuit.flush();

    // Progress messages are passed to the listener until the server's status message.
    TaskListenerClient taskClient = new TaskListenerClient(taskListener);
    try
    {
      FoxMessage reply;
      while (true)
      {
        reply = circuit.readMessage();
        if("status".equals(reply.getString("type")))
          break;
        taskClient.handleMessage(reply);
      }
      
      // Only "continue" starts the upload. For "duplicate", the method returns normally without
      // sending bytes.
      if("continue".equals(reply.getString("status")))
      {
        OutputStream out = new ChunkedOutputStream(circuit);
        InputStream in = file.getInputStream();
        // The declared size bounds the pipe. Closing the chunked output ends the stream the server
        // is registering from.
        try { FileUtil.pipe(in, file.getSize(), out); }
        finally { try{in.close();} catch(Exception e){} try{out.close();} catch(Exception e){} }
      }
    }
    finally
    {
      taskClient.close();
    }
  }

  public void registerInstallable(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage linMsg = circuit.readMessage();

    if (isTraceOn())
    {
      trace("s:registerInstallable");
    }

    try
    {
      // The dispatcher sends lookup progress to the client, which passes it to its listener until
      // the status message.
      TaskDispatcher dispatcher = new TaskDispatcher(circuit);
  
      String name = linMsg.getString("name");
      String fileName = linMsg.getString("fileName");
      BVersion version = (BVersion) DecoderFactory.decode(linMsg, "version", null);
      BTypeSpec typeSpec = (BTypeSpec) DecoderFactory.decode(linMsg, "typeSpec", null);
  
      // An installable counts as a duplicate when name, vendor version and resolved type all
      // match.
      BInstallable existingInstallable = LocalInstallableRegistry.getInstance().findInstallable(
          name,
          version.getVendorVersion(),
          typeSpec.getResolvedType(),
          dispatcher);
      
      FoxMessage msg = new FoxMessage();
      
      if (existingInstallable == null)
      {
        msg.add("type", "status");
        msg.add("status", "continue");
        // The status must be flushed before register starts reading, because the client waits for
        // "continue" before sending any bytes.
        circuit.writeMessage(msg);
        circuit.flush();

        // Registers straight from the chunked stream the client is sending; the file name supplied
        // by the client is used here.
        LocalInstallableRegistry.getInstance().register(
            name,
            fileName,
            version,
            new ChunkedInputStream(circuit),
            null);
      }
      else
      {
        msg.add("type", "status");
        msg.add("status", "duplicate");
        circuit.writeMessage(msg);
        circuit.flush();
      }
    }
    finally
    {
      // Closed in every outcome, including a duplicate and an exception during lookup or
      // registration.
      circuit.close();
    }
  }

  /**
   * Iterate through the installables found on the server.
   */
  public ClosableCursor getInstallables(boolean latestOnly, boolean sendSpec, DaemonSessionTaskListener taskListener, String includes, String excludes)
    throws Exception
  {
    if (isTraceOn())
    {
      trace("c:getInstallables");
    }

    FoxCircuit linCir = openCircuit(CMD_getInstallables);
    FoxMessage linMsg = new FoxMessage();
    linMsg.add("latestOnly", latestOnly);
    linMsg.add("sendSpec", sendSpec);

    // includes and excludes are sent only when non-null, and the server reads them with null
    // defaults.
    if (includes != null)
    {
      linMsg.add("includes", includes);
    }

    if (excludes != null)
    {
      linMsg.add("excludes", excludes);
    }

    linCir.writeMessage(linMsg);
    linCir.flush();

    // The cursor reads replies lazily and closes the circuit and listener at end of data or on
    // error.
    return new GetInstallablesCursor(linCir, taskListener);
  }

  /**
   * Iterate through the installables found on the server
   * that match the given dependency.
   */
  public ClosableCursor getInstallables(BDependency depend, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    if (isTraceOn())
    {
      trace("c:getInstallables");
    }

    FoxCircuit installablesCircuit = openCircuit(CMD_getInstallables);
    FoxMessage installablesMessage = new FoxMessage();
    // Always full installables, not specs. On the server a present "depend" selects the dependency
    // lookup, which does not use latestOnly, includes or excludes.
    installablesMessage.add("latestOnly", false);
    installablesMessage.add("sendSpec", false);
    BogCodec.add(installablesMessage, "depend", depend, null);

    installablesCircuit.writeMessage(installablesMessage);
    installablesCircuit.flush();

    return new GetInstallablesCursor(installablesCircuit, taskListener);
  }

  public void getInstallables(FoxCircuit circuit)
    throws Exception
  {
    FoxMessage linMsg = circuit.readMessage();

    if (isTraceOn())
    {
      trace("s:getInstallables");
    }

    // Defaults cover fields the client leaves out, so both client forms are accepted.
    boolean latestOnly = linMsg.getBoolean("latestOnly", false);
    boolean sendSpec = linMsg.getBoolean("sendSpec", false);
    String includes = linMsg.getString("includes", null);
    String excludes = linMsg.getString("excludes", null);
    // The dependency stays encoded here and is decoded only if present.
    FoxObject depend = (FoxObject) linMsg.getOptional("depend");

    try
    {
      ClosableCursor iCursor;
      if (depend == null)
      {
        iCursor = LocalInstallableRegistry.getInstance()
          .getInstallables(
          latestOnly,
          new TaskDispatcher(circuit),
          includes,
          excludes);
      }
      else
      {
        iCursor = LocalInstallableRegistry.getInstance()
          .getInstallables(
              (BDependency)DecoderFactory.decode(depend,  null),
              new TaskDispatcher(circuit));
      }
  
      try
      {
        // next(BInstallable.class) skips any cursor object that is not a BInstallable.
        while (iCursor.next(BInstallable.class))
        {
          BInstallable installable = (BInstallable)iCursor.get();
          FoxMessage trMsg = new FoxMessage();
          // With sendSpec a BInstallableSpec built from the installable is sent, tagged "spec";
          // otherwise the installable itself is sent, tagged "installable".
          if (sendSpec)
          {
            trMsg.add("type", "spec");
            BogCodec.add(trMsg, "payload", BInstallableSpec.make(installable),  null);
          }
          else
          {
            trMsg.add("type", "installable");
            //force loading of dependencies on the server side
            installable.getDependencies();
            BogCodec.add(trMsg, "payload", installable,  null);
          }
          circuit.writeMessage(trMsg);
          circuit.flush();
        }
        // "end" lets the client cursor stop and close.
        FoxMessage endMsg = new FoxMessage();
        endMsg.add("type", "end");
        circuit.writeMessage(endMsg);
        circuit.flush();
      }
      finally
      {
        // The registry cursor is closed before the circuit, which the outer finally closes.
        iCursor.close();
      }
    }
    finally
    {
      circuit.close();
    }
  }

  public BInstallable[] findInstallables(BDependency dependency, DaemonSessionTaskListener taskListener) throws Exception
  {
    // Sends the dependency and collects every "result" payload until "end". Task messages are
    // passed to the listener meanwhile.
    if( isTraceOn() ) trace("c:findInstallable");
    FoxCircuit circuit = openCircuit(CMD_findInstallables);
    FoxMessage msg = new FoxMessage();
    BogCodec.add(msg, "depend", dependency, null);
    circuit.writeMessage(msg);
    circuit.flush();
    TaskListenerClient taskClient = new TaskListenerClient(taskListener);
    Array resultSet = new Array(BInstallable.class);
    try
    {
      while(true)
      {
        FoxMessage response = circuit.readMessage();
        // Messages the task client handles are consumed. Among the rest, only "result" and "end"
        // matter, and other types are ignored.
        if( !taskClient.handleMessage(response) )
        {
          String type = response.getString("type");
          if( type.equals("result") )
            resultSet.add(DecoderFactory.decode(response, "payload", null));
          else if( type.equals("end") )
            break;
        }
      }
    }
    finally
    {
      // Both the listener wrapper and the circuit are closed even if decoding or reading fails.
      taskClient.close();
      circuit.close();
    }
    return (BInstallable[]) resultSet.trim();
  }

  public void findInstallables(FoxCircuit circuit) throws Exception
  {
    FoxMessage msg = circuit.readMessage();
    if( isTraceOn() ) trace("s:findInstallables");
    BDependency dependency = (BDependency) DecoderFactory.decode(msg, "depend", null);
    // The registry search reports progress over the circuit through the dispatcher.
    BInstallable[] result = LocalInstallableRegistry.getInstance().findInstallables(dependency, new TaskDispatcher(circuit));
    for(int i=0; i<result.length; i++)
    {
      FoxMessage embed = new FoxMessage();
      embed.add("type", "result");
      //force loading of dependencies on the server side
      result[i].getDependencies();
      BogCodec.add(embed, "payload", result[i], null);
      // Results are written without a flush each time; the flush after "end" sends them all.
      circuit.writeMessage(embed);
    }
    FoxMessage endMsg = new FoxMessage();
    endMsg.add("type", "end");
    circuit.writeMessage(endMsg);
    circuit.flush();
    circuit.close();
  }

  public BInstallable findInstallable(BDependency dependency, DaemonSessionTaskListener taskListener) throws Exception
  {
    // Returns on the first "result" or "notFound" message; task messages before it go to the
    // listener.
    if( isTraceOn() ) trace("c:findInstallable");
    FoxCircuit circuit = openCircuit(CMD_findInstallable);
    FoxMessage msg = new FoxMessage();
    BogCodec.add(msg, "depend", dependency, null);
    circuit.writeMessage(msg);
    circuit.flush();
    TaskListenerClient taskClient = new TaskListenerClient(taskListener);
    try
    {
      while(true)
      {
        FoxMessage response = circuit.readMessage();
        if( !taskClient.handleMessage(response) )
        {
          String type = response.getString("type");
          if( type.equals("result") )
            return (BInstallable) DecoderFactory.decode(response, "payload", null);
          else if( type.equals("notFound") )
            return null;
        }
      }
    }
    finally
    {
      // Runs on both return paths and on errors, closing the listener wrapper and the circuit.
      taskClient.close();
      circuit.close();
    }
  }
  
  public void findInstallable(FoxCircuit circuit) throws Exception
  {
    FoxMessage msg = circuit.readMessage();
    if( isTraceOn() ) trace("s:findInstallable");
    BDependency dependency = (BDependency) DecoderFactory.decode(msg, "depend", null);
    // Exactly one reply is written: "notFound" for null, otherwise "result" with the installable.
    BInstallable result = LocalInstallableRegistry.getInstance().findInstallable(dependency, new TaskDispatcher(circuit));
    FoxMessage resultMsg = new FoxMessage();
    if( result == null )
    {
      resultMsg.add("type", "notFound");
    }
    else
    {
      resultMsg.add("type", "result");
      //force loading of dependencies on the server side
      result.getDependencies();
      BogCodec.add(resultMsg, "payload", result, null);
    }
    circuit.writeMessage(resultMsg);
    circuit.flush();
    circuit.close();
  }

  /**
   * Client-side cursor over the getInstallables reply stream. Each next() blocks for the next
   * "installable" or "spec" payload, and task messages are passed to the message clients on the
   * way.
   */
  private static class GetInstallablesCursor implements ClosableCursor
  {
    public GetInstallablesCursor(FoxCircuit c, DaemonSessionTaskListener d)
    {
      // Wraps the task listener as the only message client.
      this(c, new MessageClient[] { new TaskListenerClient(d) });
    }

    public GetInstallablesCursor(FoxCircuit c, MessageClient[] m)
    {
      messageClients = m;
      circuit = c;
    }

    @Override
    public Context getContext()
    {
      return null;
    }

    /**
     * The inner loop offers each message to the message clients in order. The first one that
     * handles it consumes it, and another message is read. An unhandled message is then checked by
     * type, and types other than end, installable and spec are skipped.
     */
    @Override
    public boolean next()
    {
      try
      {
        // pull from the circuit, bailing if no more data
        while(true)
        {
          boolean handled = true;
          FoxMessage msg = null;
          while (handled)
          {
            handled = false;
            msg = circuit.readMessage();
            for (int i = 0; i < messageClients.length; ++i)
            {
              if (messageClients[i].handleMessage(msg))
              {
                handled = true;
                break;
              }
            }
          }

          // get message type
          String type = msg.getString("type");

          // we only care about "end", "installable" and "spec" messages
          if (type.equals("end"))
          {
            // eagerly close circuit
            close();
            return false;
          }
          if (type.equals("installable") || type.equals("spec"))
          {
            // decode current objects
            current = DecoderFactory.decode(msg, "payload", null);
            return true;
          }
        }
      }
      catch (RuntimeException e)
      {
        // eagerly close the circuit if we have a runtime error
        close();
        throw e;
      }
      catch (Exception e)
      {
        // eagerly close the circuit if we have a checked error
        close();
        // Checked errors are wrapped because the ClosableCursor next() here declares no checked
        // exceptions; the circuit is already closed.
        throw new BajaRuntimeException(e);
      }
    }

    @Override
    public boolean nextComponent()
    {
      return next(BComponent.class);
    }

    @Override
    public boolean next(Class type)
    {
      // Skips payloads not assignable to the requested type. For example, requesting BComponent
      // passes over any payload whose class is not a BComponent subtype.
      while(next())
      {
        if (type.isAssignableFrom(get().getClass()))
          return true;
      }
      // Reached once the stream has ended; next() has already closed the cursor at "end", and this
      // close runs again.
      close();
      return false;
    }

    @Override
    public BObject get()
    {
      // The most recently decoded payload. It is not cleared when the stream ends.
      return current;
    }

    @Override
    public void close()
    {
      // Closes the circuit and every message client. Along the end-of-data path this runs more
      // than once.
      circuit.close();
      for (int i = 0; i < messageClients.length; ++i)
        messageClients[i].close();
    }

    private MessageClient[] messageClients;
    private FoxCircuit circuit;
    private BObject current = null;
  }
  
  /**
   * Command names shared by both halves of the channel; process and circuitOpened compare against
   * these constants by reference.
   */
  static final String CMD_getFilesystemAttributes     ="getFilesystemAttributes";
  static final String CMD_validateDistPassphraseToPlatform = "validateDistPassphraseToPlatform";
  static final String CMD_validatePassphraseToDist    = "validatePassphraseToDist";

  static final String CMD_licenseIterator             = "licenseIterator";
  static final String CMD_getUpdatedLicenses          = "getUpdatedLicenses";
  static final String CMD_importLicenseFile           = "importLicenseFile";
  static final String CMD_importLicenseArchiveFile    = "importLicenseArchiveFile";
  static final String CMD_getLicensedHostIds          = "getLicensedHostIds";
  static final String CMD_getLicenses                 = "getLicenses";
  static final String CMD_getLicenseSummaries         = "getLicenseSummaries";
  static final String CMD_addLicense                  = "addLicense";
  static final String CMD_removeLicense               = "removeLicense";
  static final String CMD_exportLicenses              = "exportLicenses";
  static final String CMD_getCertificateSummaries     = "getCertificateSummaries";
  static final String CMD_addCertificate              = "addCertificate";

  static final String CMD_startStation                = "startStation";
  static final String CMD_saveStation                 = "saveStation";
  static final String CMD_stopStation                 = "stopStation";
  static final String CMD_killStation                 = "killStation";
  static final String CMD_getStationOutput            = "getStationOutput";

  static final String CMD_getInstallableByPath        = "getInstallableByPath";
  static final String CMD_findInstallable             = "findInstallable";
  static final String CMD_getInstallables             = "getInstallables";
  static final String CMD_findInstallables            = "findInstallables";
  static final String CMD_registerInstallable         = "registerInstallable";
  static final String CMD_registerStationInstallable  = "registerStationInstallable";
  
  /** Cached class references used by the license methods. */
  static Class vendorLicenseClass;
  static Class bEnvLicenseSummaryClass;
  static Class bCertificateSummaryClass;

  /** Loads a class by name, rethrowing a missing class as NoClassDefFoundError. */
  static Class classForName(String className)
  {
    try
    {
      // Called lazily by the license methods, which cache the result in the static fields above so
      // each name is looked up once.
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
