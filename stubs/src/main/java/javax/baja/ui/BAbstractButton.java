// Stand-in for the Niagara framework's BAbstractButton: a clickable widget bound to a command.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.*;

public abstract class BAbstractButton extends BWidget
{
  public static final Topic actionPerformed = newTopic(0);
  protected BAbstractButton() {}
  protected BAbstractButton(String text) { this.text = text; }
  protected BAbstractButton(Command command) { setCommand(command); }
  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public BImage getImage() { return image; }
  public void setImage(BImage image) { this.image = image; }
  public Command getCommand() { return command; }
  public void setCommand(Command command) { this.command = command; if (command != null) text = command.getLabel(); }
  public boolean isEnabled() { return command != null ? command.isEnabled() : super.isEnabled(); }
  /**
   * The style is ignored in this stub, whereas Niagara's button keeps it as its buttonStyle
   * property.
   */
  public void setButtonStyle(javax.baja.ui.enums.BButtonStyle s) {}
  /** The user's click: flips a toggle command, invokes the command, then fires actionPerformed. */
  public void doClick()
  {
    if (!isEnabled()) return;
    pressed();
    if (command != null) command.invoke();
    fire(actionPerformed, new javax.baja.ui.event.BWidgetEvent(0, this), null);
  }
  protected void pressed() { if (command instanceof ToggleCommand) ((ToggleCommand)command).toggle(); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractButton.class);
  private String text = "";
  private BImage image;
  private Command command;
  public void setPadding(javax.baja.gx.BInsets i) {}
  public void setCommand(Command command, boolean showLabel, boolean showIcon) { setCommand(command); }
}
