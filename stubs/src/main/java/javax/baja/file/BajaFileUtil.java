// Stand-in for the Niagara framework's BajaFileUtil: copying one BIFile into another.
package javax.baja.file;

import java.io.IOException;

public final class BajaFileUtil
{
  private BajaFileUtil() {}

  public static void pipe(BIFile from, BIFile to) throws IOException
  {
    FileUtil.pipe(from, to);
  }
}
