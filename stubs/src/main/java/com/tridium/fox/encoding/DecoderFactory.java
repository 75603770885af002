// Stand-in for the Niagara framework's DecoderFactory: decodes the Baja values that BogCodec encoded into fox messages.
package com.tridium.fox.encoding;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public final class DecoderFactory
{
  private DecoderFactory() {}

  public static BValue decode(FoxObject obj, Context cx)
  {
    return obj == null ? null : obj.decode();
  }

  /** Decodes the named field of the message, or null if the message has none. */
  public static BValue decode(FoxMessage msg, String name, Context cx)
  {
    return decode((FoxObject)msg.getOptional(name), cx);
  }
}
