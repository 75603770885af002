// Stand-in for the Niagara framework's CommandBindings: commands whose enabled state follows a selection, and the one a double click invokes.
package com.tridium.platform.ui.util;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;

public class CommandBindings
{
  public interface Support { void setBoundCommandEnabled(Command command, boolean bindingBasedState); }

  public CommandBindings() {}
  public void setSupport(Support s) { support = s; }
  public void addCommand(Command c, BCommandEnablePolicy policy) { commands.put(c, policy); }
  public void setDoubleClickCommand(Command c) { doubleClick = c; }
  public Command getDoubleClickCommand() { return doubleClick; }

  /** Sets each command's enabled state for the number of selected rows. */
  public void update(int selected)
  {
    for (Map.Entry<Command, BCommandEnablePolicy> e : commands.entrySet())
    {
      boolean on = e.getValue().isEnabled(selected);
      if (support != null) support.setBoundCommandEnabled(e.getKey(), on); else e.getKey().setEnabled(on);
    }
  }

  public static class TableController extends javax.baja.ui.table.TableController
  {
    public TableController(CommandBindings b) { this.b = b; }
    protected void cellDoubleClicked(BMouseEvent event, int row, int column) { if (b.doubleClick != null) b.doubleClick.invoke(); }
    private final CommandBindings b;
  }
  public static class TableSelection extends javax.baja.ui.table.TableSelection
  {
    public TableSelection(CommandBindings b) { this.b = b; }
    public void updateTable() { b.update(getRowCount()); }
    private final CommandBindings b;
  }
  public static class ListController
  {
    public ListController(CommandBindings b) { this.b = b; }
    public void doubleClicked() { if (b.doubleClick != null) b.doubleClick.invoke(); }
    private final CommandBindings b;
  }
  public static class ListSelection extends javax.baja.ui.list.ListSelection
  {
    public ListSelection(CommandBindings b) { this.b = b; }
    public void updateList() { super.updateList(); b.update(getSelectionCount()); }
    private final CommandBindings b;
  }

  private final Map<Command, BCommandEnablePolicy> commands = new LinkedHashMap<>();
  private Command doubleClick;
  private Support support;
}
