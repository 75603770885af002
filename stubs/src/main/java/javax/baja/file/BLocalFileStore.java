// Stand-in for the Niagara framework's BLocalFileStore: a file store over a java.io.File of this machine.
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLocalFileStore
  extends BObject
  implements BIFileStore
{
  public BLocalFileStore(BFileSpace space, FilePath path, File file)
  {
    this.space = space;
    this.path = path;
    this.file = file;
  }

  public BFileSpace getFileSpace() { return space; }

  public FilePath getFilePath() { return path; }

  public String getFileName() { return file.getName(); }

  public String getExtension() { return FileUtil.getExtension(file.getName()); }

  public boolean exists() { return file.exists(); }

  public boolean isDirectory() { return file.isDirectory(); }

  public long getSize() { return file.isFile() ? file.length() : -1; }

  public BAbsTime getLastModified() { return BAbsTime.make(file.lastModified()); }

  public InputStream getInputStream() throws IOException
  {
    return new FileInputStream(file);
  }

  /** Opens the file for writing from its start, making its parent folders first. */
  public OutputStream getOutputStream() throws IOException
  {
    File dir = file.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make folder " + dir);
    return new FileOutputStream(file);
  }

  /** Deletes the file, or the folder with everything in it. */
  public void delete() throws IOException
  {
    delete(file);
  }

  private static void delete(File f) throws IOException
  {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) delete(k);
    if (f.exists() && !f.delete()) throw new IOException("cannot delete " + f);
  }

  public String toString() { return path.getBody() + " (" + file + ")"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalFileStore.class);

  private final BFileSpace space;
  private final FilePath path;
  private final File file;
}
