// Stand-in for the Niagara framework's BToggleButton: a button that stays selected.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.*;

public class BToggleButton extends BAbstractButton
{
  public static final Topic selectionModified = newTopic(0);
  public BToggleButton() {}
  public BToggleButton(String text) { super(text); }
  public BToggleButton(String text, boolean selected) { super(text); this.selected = selected; }
  public BToggleButton(Command command) { super(command); }
  /**
   * Ignores showLabel and showIcon, which in Niagara decide whether the button shows its label and
   * icon.
   */
  public BToggleButton(ToggleCommand command, boolean showLabel, boolean showIcon) { super(command); }
  public BToggleButton(ToggleCommand command) { super(command); }
  public boolean getSelected() { return isSelected(); }
  public boolean isSelected() { return getCommand() instanceof ToggleCommand ? ((ToggleCommand)getCommand()).isSelected() : selected; }
  public void setSelected(boolean s)
  {
    if (getCommand() instanceof ToggleCommand) ((ToggleCommand)getCommand()).setSelected(s);
    selected = s;
    fire(selectionModified, null, null);
  }
  protected void pressed() { if (getCommand() instanceof ToggleCommand) super.pressed(); else setSelected(!selected); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToggleButton.class);
  private boolean selected;
}
