// Stand-in for the Niagara framework's NtplUtil: template file helpers: the local template directory.
package com.tridium.template.file;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;

public final class NtplUtil
{
  private NtplUtil() {}
  /** The user's template directory (^^templates), made when missing. */
  public static BDirectory getTemplateDirectory() throws Exception
  {
    FilePath p = new FilePath("^^templates");
    Object f = BFileSystem.INSTANCE.findFile(p);
    return f instanceof BDirectory ? (BDirectory)f : BFileSystem.INSTANCE.makeDir(p);
  }
}
