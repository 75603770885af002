// Stand-in for the Niagara framework's BDataFile: an ordinary file (any extension without a file type of its own).
package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataFile
  extends BAbstractFile
{
  public BDataFile(BIFileStore store)
  {
    super(store);
  }

  /** The file type's own instance, over no file. */
  public BDataFile() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataFile.class);
}
