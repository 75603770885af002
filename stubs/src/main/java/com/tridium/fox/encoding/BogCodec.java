// Stand-in for the Niagara framework's BogCodec: encodes a Baja value into a named field of a fox message.
package com.tridium.fox.encoding;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public final class BogCodec
{
  private BogCodec() {}

  /** Adds the encoded value under the name; a null value adds nothing (the field reads back as absent). */
  public static void add(FoxMessage msg, String name, BValue value, Context cx)
  {
    if (value != null) msg.add(name, new FoxObject(value));
  }
}
