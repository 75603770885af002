// Stand-in for the Niagara framework's ToggleCommandGroup: toggle commands of which one is selected.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

public class ToggleCommandGroup<T extends ToggleCommand>
{
  public ToggleCommandGroup() {}
  public void add(T c) { commands.add(c); c.setGroup(this); }
  public ToggleCommand[] getCommands() { return commands.toArray(new ToggleCommand[0]); }
  public T getSelected() { for (T c : commands) if (c.isSelected()) return c; return null; }
  void selected(ToggleCommand s) { for (ToggleCommand c : commands) if (c != s && c.isSelected()) c.setSelected(false); }
  private final List<T> commands = new ArrayList<>();
}
