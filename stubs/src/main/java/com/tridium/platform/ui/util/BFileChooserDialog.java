// Stand-in for the Niagara framework's BFileChooserDialog: chooses files: the stand-in user's answer (a BIFile, BIFile[] or FilePath a test set), else Cancel (null).
package com.tridium.platform.ui.util;

import javax.baja.file.*;
import javax.baja.gx.BImage;
import javax.baja.sys.*;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BFileChooserDialog extends BDialog
{
  public static BIFile chooseFile(BWidget owner, String message) { return (BIFile)BDialog.answer(BIFile.class); }
  /**
   * All dialog arguments are ignored here; no dialog is shown, and the preset test answer is
   * returned at once, or null as if Cancel were pressed.
   */
  public static BIFile chooseFile(BWidget owner, BImage icon, String title, String message, Object dir, IFileFilter filter, IFileFilter accept) { return chooseFile(owner, message); }
  public static BIFile chooseFile(BWidget owner, BImage icon, String title, String message, Object dir, IFileFilter filter, IFileFilter accept, Object extra) { return chooseFile(owner, message); }
  public static BIFile[] chooseFiles(BWidget owner, BImage icon, String title, String message, Object dir, IFileFilter filter, IFileFilter accept)
  {
    Object a = BDialog.answer(Object.class);
    if (a instanceof BIFile) return new BIFile[] { (BIFile)a };
    return a instanceof BIFile[] ? (BIFile[])a : null;
  }
  public static FilePath chooseFilePath(BWidget owner, BImage icon, String title, String message, Object dir, IFileFilter filter, IFilePathFilter accept, Object extra, String defaultName)
  {
    return (FilePath)BDialog.answer(FilePath.class);
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChooserDialog.class);
}
