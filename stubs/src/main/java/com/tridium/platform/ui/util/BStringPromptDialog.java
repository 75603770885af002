// Stand-in for the Niagara framework's BStringPromptDialog: asks for a text: the stand-in user's answer (a String a test set) if the controller accepts it, else Cancel (null).
package com.tridium.platform.ui.util;

import javax.baja.gx.BImage;
import javax.baja.sys.*;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BStringPromptDialog extends BDialog
{
  public static String getString(BWidget owner, BImage icon, String title, String message, String initial, Object controller, boolean allowEmpty)
  {
    String s = (String)BDialog.answer(String.class);
    if (s == null) return null;
    if (!allowEmpty && s.isEmpty()) return null;
    if (controller instanceof com.tridium.ui.util.ValidatingTextController && !((com.tridium.ui.util.ValidatingTextController)controller).isValid(s)) return null;
    return s;
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringPromptDialog.class);
}
