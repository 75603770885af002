// Stand-in for the Niagara framework's DaemonFileUtil: file-system figures of a daemon's host and KB formatting.
package com.tridium.platform.daemon;

import java.io.File;
import java.text.DecimalFormat;

import javax.baja.file.FilePath;

import com.tridium.platform.BFilesystemAttributes;

public final class DaemonFileUtil
{
  /** Size and free space (KB) of the host file system that holds the path; null when the path is not on the host. */
  public static BFilesystemAttributes getFilesystemAttributes(BDaemonSession session, FilePath path) throws Exception
  {
    if (session == null) return null;
    DaemonHost h = session.host();
    File f = h.resolve(path.getBody());
    if (!f.getCanonicalPath().startsWith(h.getDir().getCanonicalPath())) return null;
    long total = h.getLong("diskKb", 4194304);
    return new BFilesystemAttributes(total, Math.max(0, total - DaemonHost.size(h.getDir()) / 1024));
  }

  /** Formats a KB figure, e.g. "1,024 KB". */
  public static final DecimalFormat kbFormat = new DecimalFormat("#,##0 KB");

  /** A byte count as B, KB or MB text. */
  public static String fileSize(long bytes)
  {
    if (bytes < 1024) return bytes + " B";
    if (bytes < 1024 * 1024) return kbFormat.format(bytes / 1024);
    return new DecimalFormat("#,##0.0 MB").format(bytes / (1024.0 * 1024.0));
  }

  private DaemonFileUtil() {}
}
