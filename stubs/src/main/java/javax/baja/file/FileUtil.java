// Stand-in for the Niagara framework's FileUtil: copying streams and files, file name extensions.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil
{
  private FileUtil() {}

  /** Copies the input to the output until the input ends. */
  public static void pipe(InputStream in, OutputStream out) throws IOException
  {
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
    out.flush();
  }

  /** Copies exactly size bytes of the input to the output; an input that ends early is an error. */
  public static void pipe(InputStream in, long size, OutputStream out) throws IOException
  {
    byte[] buf = new byte[8192];
    long left = size;
    while (left > 0)
    {
      int n = in.read(buf, 0, (int)Math.min(buf.length, left));
      if (n < 0) throw new IOException("input ended " + left + " bytes early");
      out.write(buf, 0, n);
      left -= n;
    }
    out.flush();
  }

  /** Copies the content of one file into another. */
  public static void pipe(BIFile from, BIFile to) throws IOException
  {
    try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream())
    {
      pipe(in, out);
    }
  }

  /** The text after the last '.' of the name, or "" when there is none. */
  public static String getExtension(String fileName)
  {
    if (fileName == null) return "";
    String name = fileName.substring(fileName.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }
}
