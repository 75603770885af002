// Stand-in for the Niagara framework's ToggleCommand: a command with a selected state, which flips where the user clicks its button or menu item; invoke only runs it.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.BModule;
import javax.baja.util.Lexicon;

public class ToggleCommand extends Command
{
  public ToggleCommand(BWidget owner, Lexicon lex, String keyBase) { super(owner, lex, keyBase); }
  public ToggleCommand(BWidget owner, BModule module, String keyBase) { super(owner, module, keyBase); }
  public ToggleCommand(BWidget owner, String label) { super(owner, label); }
  public ToggleCommand(BWidget owner, String label, BImage icon, Object accelerator, String description) { super(owner, label, icon, accelerator, description); }

  public boolean isSelected() { return selected; }
  public void setSelected(boolean selected)
  {
    this.selected = selected;
    if (selected && group != null) group.selected(this);
  }

  /** The user's click on its button or menu item: a grouped one is selected, a lone one flips. */
  void toggle() { setSelected(group != null || !selected); }

  void setGroup(ToggleCommandGroup g) { group = g; }
  private boolean selected;
  private ToggleCommandGroup group;
}
