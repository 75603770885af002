// Stand-in for the Niagara framework's BFoxChannelRegistry: the channels of one fox connection, by name; each connection
// side gets its own copies of the prototype's channels.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxChannelRegistry
  extends BComponent
{
  /** The channels every new connection starts from. */
  public static BFoxChannelRegistry getPrototype() { return PROTOTYPE; }

  public BFoxChannelRegistry() { this(null, null); }

  BFoxChannelRegistry(BFoxClientConnection connection, BFoxClientConnection.Remote server)
  {
    this.connection = connection;
    this.server = server;
  }

  /**
   * The connection's channel of that name: a copy of the prototype's channel, else a new channel of the given type.
   */
  public synchronized BFoxChannel get(String name, Type type)
  {
    BValue v = get(name);
    if (v == null)
    {
      BValue proto = this == PROTOTYPE ? null : PROTOTYPE.get(name);
      BFoxChannel ch = proto instanceof BFoxChannel ? (BFoxChannel)proto.newCopy() : (BFoxChannel)type.getInstance();
      ch.connection = connection;
      ch.server = server;
      add(name, ch);
      v = ch;
    }
    if (!(v instanceof BFoxChannel) || !v.getType().is(type))
      throw new IllegalStateException("Fox channel " + name + " is " + v.getType() + ", not " + type);
    return (BFoxChannel)v;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxChannelRegistry.class);

  private static final BFoxChannelRegistry PROTOTYPE = new BFoxChannelRegistry();

  private final BFoxClientConnection connection;
  private final BFoxClientConnection.Remote server;
}
