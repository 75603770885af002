// Stand-in for the Niagara framework's IFileFilter: which files a file chooser offers.
package javax.baja.file;

import javax.baja.sys.Context;

public interface IFileFilter
{
  boolean accept(BIFile file);

  String getDescription(Context cx);

  /** Accepts every file. */
  IFileFilter all = new IFileFilter()
  {
    public boolean accept(BIFile file) { return true; }
    public String getDescription(Context cx) { return "All Files"; }
  };
}
