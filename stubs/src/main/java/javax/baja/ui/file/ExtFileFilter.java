// Stand-in for the Niagara framework's ExtFileFilter: accepts files with one of some extensions.
package javax.baja.ui.file;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.sys.Context;

public class ExtFileFilter implements IFileFilter
{
  public ExtFileFilter(String description, String[] exts) { this.description = description; this.exts = exts; }
  public ExtFileFilter(String description, String ext) { this(description, new String[] { ext }); }
  public boolean accept(BIFile f)
  {
    if (f instanceof BIDirectory) return true;
    String n = f.getFileName().toLowerCase();
    for (String e : exts) if (n.endsWith("." + e.toLowerCase())) return true;
    return false;
  }
  public String getDescription(Context cx) { return description; }
  private final String description;
  private final String[] exts;
}
