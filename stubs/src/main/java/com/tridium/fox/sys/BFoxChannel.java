// Stand-in for the Niagara framework's BFoxChannel: a named channel of a fox connection. The client side sends requests and
// opens circuits; they are served in-process by the server side's instance of the same channel on the remote station, on
// a thread where Sys.getStation()/getService()/getStationHome() answer that station.
package com.tridium.fox.sys;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxChannel
  extends BComponent
{
  protected BFoxChannel(String name)
  {
    this.channelName = name;
  }

////////////////////////////////////////////////////////////////
// Server side (override)
////////////////////////////////////////////////////////////////

  public FoxResponse process(FoxRequest request) throws Exception
  {
    throw new InvalidCommandException(request.command);
  }

  public void circuitOpened(FoxCircuit circuit) throws Exception
  {
    throw new InvalidCommandException(circuit.command);
  }

////////////////////////////////////////////////////////////////
// Client side
////////////////////////////////////////////////////////////////

  public FoxRequest makeRequest(String command)
  {
    return new FoxRequest(command);
  }

  /** Sends the request to the server side of this channel and returns its response. */
  public FoxMessage sendSync(FoxRequest request) throws Exception
  {
    BFoxChannel peer = peer();
    return peer.server.serve(() -> peer.process(request));
  }

  /** Opens a circuit to the server side of this channel, which serves it on its own thread. */
  public FoxCircuit openCircuit(String command) throws Exception
  {
    BFoxChannel peer = peer();
    FoxCircuit[] ends = FoxCircuit.open(command);
    Thread t = new Thread(() ->
    {
      Throwable failure = null;
      try { peer.server.serve(() -> { peer.circuitOpened(ends[1]); return null; }); }
      catch (Throwable e)
      {
        failure = e;
        if (isTraceOn()) log.log(Level.FINE, channelName + ":" + command + " failed", e);
      }
      ends[1].close(failure);
    }, "FoxCircuit:" + channelName + ":" + command);
    t.setDaemon(true);
    t.start();
    return ends[0];
  }

  private BFoxChannel peer() throws Exception
  {
    if (connection == null) throw new IllegalStateException("Fox channel " + channelName + " has no client connection");
    return connection.serverChannels().get(channelName, getType());
  }

////////////////////////////////////////////////////////////////
// Trace
////////////////////////////////////////////////////////////////

  public boolean isTraceOn() { return log.isLoggable(Level.FINE); }

  public void trace(String msg) { log.fine(channelName + ": " + msg); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannel.class);

  private static final Logger log = Logger.getLogger("fox");

  final String channelName;
  BFoxClientConnection connection;
  BFoxClientConnection.Remote server;
}
