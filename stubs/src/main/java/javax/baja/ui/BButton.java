// Stand-in for the Niagara framework's BButton: a push button.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.*;

public class BButton extends BAbstractButton
{
  public BButton() {}
  public BButton(String text) { super(text); }
  public BButton(Command command) { super(command); }
  /**
   * This stub ignores showLabel and showIcon, which the real BButton uses to show or hide the
   * command's label and icon.
   */
  public BButton(Command command, boolean showLabel, boolean showIcon) { super(command); }
  public BButton(BImage image, String text) { super(text); setImage(image); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButton.class);
}
