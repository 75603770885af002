// Stand-in for the Niagara framework's TableController: what a table does on the user's input.
package javax.baja.ui.table;

import javax.baja.ui.event.BMouseEvent;

public class TableController
{
  public BTable getTable() { return table; }
  public TableModel getModel() { return table.getModel(); }
  protected void cellDoubleClicked(BMouseEvent event, int row, int column) {}
  protected void cellPressed(BMouseEvent event, int row, int column) {}
  /** A double click (click count 2) goes to the selected row's cellDoubleClicked. */
  public void mousePressed(BMouseEvent event) { int row = table.getSelection().getRow(); if (event.getClickCount() == 2 && row >= 0) cellDoubleClicked(event, row, 0); }
  public void mouseReleased(BMouseEvent event) {}
  protected void popup(BMouseEvent event, int row, int column) {}
  protected void cellPopup(BMouseEvent event, int row, int column) {}
  protected void backgroundPopup(BMouseEvent event) {}
  void setTable(BTable t) { table = t; }
  private BTable table;
}
