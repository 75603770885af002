// Stand-in for the Niagara framework's BRadioButton: one of a group of buttons of which one is selected.
package javax.baja.ui;

import javax.baja.sys.*;

public class BRadioButton extends BToggleButton
{
  public BRadioButton() {}
  public BRadioButton(String text) { super(text); }
  public BRadioButton(ToggleCommand command) { super(command); }
  /** One of the group's buttons: selecting it deselects the others. */
  public BRadioButton(ToggleCommandGroup group, String text, boolean selected)
  {
    super(new ToggleCommand(null, text));
    group.add((ToggleCommand)getCommand());
    setSelected(selected);
  }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRadioButton.class);
}
