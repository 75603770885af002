// Stand-in for the Niagara framework's BCreateFileDialog: asks for a new file's path: the stand-in user's answer (a FilePath a test set), else Cancel (null).
package com.tridium.platDaemon.ui.widget;

import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.sys.*;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BCreateFileDialog extends BDialog
{
  public static FilePath getPath(BWidget owner, BImage icon, String title, String message, FilePath dir, String ext)
  {
    FilePath p = (FilePath)BDialog.answer(FilePath.class);
    if (p != null && ext != null && !p.getName().endsWith("." + ext)) p = new FilePath(p.getBody() + "." + ext);
    return p;
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCreateFileDialog.class);
}
