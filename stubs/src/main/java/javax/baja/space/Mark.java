// Stand-in for the Niagara framework's Mark: objects marked for copy: copies them (by name) into a target.
package javax.baja.space;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.*;

public class Mark
{
  public Mark(BObject[] values, String[] names) { this.values = values; this.names = names; }
  public Mark(BObject value) { this(new BObject[] { value }, new String[] { null }); }
  public BObject[] getValues() { return values.clone(); }
  public String[] getNames() { return names.clone(); }

  /** Copies files into a directory, or values into a component. */
  public void copyTo(BObject target, BComponent insert, Context cx) throws Exception
  {
    for (int i = 0; i < values.length; i++)
    {
      if (values[i] instanceof BIFile && target instanceof BIDirectory)
      {
        BIDirectory dir = (BIDirectory)target;
        BIFile to = dir.getFileSpace().makeFile(new FilePath(dir.getFilePath().getBody() + "/" + names[i]));
        try (java.io.InputStream in = ((BIFile)values[i]).getInputStream(); java.io.OutputStream out = to.getOutputStream())
        {
          byte[] b = new byte[8192];
          for (int n; (n = in.read(b)) >= 0; ) out.write(b, 0, n);
        }
      }
      else
        ((BComponent)target).add(names[i] == null ? null : names[i], ((BValue)values[i]).newCopy());
    }
  }
  private final BObject[] values;
  private final String[] names;
}
