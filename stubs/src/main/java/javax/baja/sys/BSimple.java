// Stand-in for the Niagara framework's BSimple: an immutable value encoded to and from a string.
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class BSimple extends BValue implements javax.baja.io.BIEncodable
{
  public boolean isSimple() { return true; }

  /**
   * Niagara leaves encodeToString and decodeFromString abstract; this stub falls back to toString
   * and to throwing IOException.
   */
  public String encodeToString() throws IOException { return toString(); }

  public BObject decodeFromString(String s) throws IOException { throw new IOException("cannot decode " + getType()); }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public static final Type TYPE = Sys.loadType(BSimple.class);
}
