// Stand-in for the Niagara framework's BDirectory: a folder of a file space, listing its files.
package javax.baja.file;

import java.io.IOException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDirectory
  extends BAbstractFile
  implements BIDirectory
{
  public BDirectory(BIFileStore store)
  {
    super(store);
  }

  /** The file type's own instance, over no file. */
  public BDirectory() {}

  /** The files and folders in this folder, sorted by name. */
  public BIFile[] listFiles()
  {
    try
    {
      return getFileSpace().listFiles(getFilePath());
    }
    catch (IOException e)
    {
      return new BIFile[0];
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectory.class);
}
