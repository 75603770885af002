// Stand-in for the Niagara framework's BIFileStore: where a file's bytes live (a local java.io.File, a remote host's file).
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.baja.sys.BAbsTime;

public interface BIFileStore
{
  BFileSpace getFileSpace();

  FilePath getFilePath();

  String getFileName();

  String getExtension();

  boolean exists();

  boolean isDirectory();

  long getSize();

  BAbsTime getLastModified();

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  void delete() throws IOException;
}
