// Stand-in for the Niagara framework's IFileInfo: a licence or certificate as a file to install on a host.
package com.tridium.platform.license;

import java.io.IOException;
import java.io.OutputStream;
import javax.baja.file.FilePath;

public interface IFileInfo
{
  /** Writes the file's content. */
  void write(OutputStream out, boolean close) throws IOException;

  /** Where the file goes on the host. */
  FilePath getInstalledFilePath();
}
