// Stand-in for the Niagara framework's BCheckBox: a check box: its selected state.
package javax.baja.ui;

import javax.baja.sys.*;

public class BCheckBox extends BToggleButton
{
  public BCheckBox() {}
  public BCheckBox(String text) { super(text); }
  public BCheckBox(Command command) { super(command); }
  public BCheckBox(ToggleCommand command) { super(command); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckBox.class);
}
