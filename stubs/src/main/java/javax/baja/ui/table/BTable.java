// Stand-in for the Niagara framework's BTable: a table widget over a model, with a selection, a controller and a cell renderer.
package javax.baja.ui.table;

import javax.baja.sys.*;
import javax.baja.ui.transfer.BTransferWidget;

public class BTable extends BTransferWidget
{
  public static final Topic tableModified = newTopic(0);
  public static final Topic selectionModified = newTopic(0);
  public static final Topic actionPerformed = newTopic(0);

  public BTable() {}
  public BTable(TableModel model) { setModel(model); }
  public BTable(TableModel model, TableController controller) { setModel(model); setController(controller); }

  public TableModel getModel() { return model; }
  public void setModel(TableModel model) { this.model = model; model.setTable(this); }
  public TableSelection getSelection() { return selection; }
  public void setSelection(TableSelection s) { selection = s; s.setTable(this); }
  public TableController getController() { return controller; }
  public void setController(TableController c) { controller = c; c.setTable(this); }
  public TableCellRenderer getCellRenderer() { return renderer; }
  public void setCellRenderer(TableCellRenderer r) { renderer = r; r.setTable(this); }
  public boolean isMultipleSelection() { return multiple; }
  public void setMultipleSelection(boolean m) { multiple = m; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTable.class);
  private TableModel model;
  private TableSelection selection = new TableSelection();
  { selection.setTable(this); }
  private TableController controller;
  private TableCellRenderer renderer;
  private boolean multiple = true;
}
