// Stand-in for the Niagara framework's ToggleCommand: a command with a selected state that each invoke flips.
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

  public CommandArtifact invoke()
  {
    if (!isEnabled()) return null;
    setSelected(group != null || !selected);
    return super.invoke();
  }

  void setGroup(ToggleCommandGroup g) { group = g; }
  private boolean selected;
  private ToggleCommandGroup group;
}
