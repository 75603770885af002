// Stand-in for the Niagara framework's BIFile: a file or folder of a file space, read and written through its store.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;

public interface BIFile
{
  BIFileStore getStore();

  BFileSpace getFileSpace();

  FilePath getFilePath();

  String getFileName();

  String getExtension();

  boolean isDirectory();

  long getSize();

  BAbsTime getLastModified();

  InputStream getInputStream() throws IOException;

  OutputStream getOutputStream() throws IOException;

  void delete() throws IOException;

  /** The ord of the file within its session, "file:" + path. */
  BOrd getOrdInSession();

  /** The folder holding the file, or null at the top of its space. */
  BIFile getNavParent();

  /** The ord of the file from the root ("local:|file:..." on this machine). */
  BOrd getNavOrd();
}
