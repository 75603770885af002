// Stand-in for the Niagara framework's BIEncodable: an object that encodes itself to and from a string.
package javax.baja.io;

import java.io.IOException;
import javax.baja.sys.BObject;

public interface BIEncodable
{
  void encode(java.io.DataOutput out) throws IOException;
  BObject decode(java.io.DataInput in) throws IOException;
  String encodeToString() throws IOException;
  BObject decodeFromString(String s) throws IOException;
}
