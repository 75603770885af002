// Stand-in for the Niagara framework's TableController: what a table does on the user's input.
package javax.baja.ui.table;

import javax.baja.ui.event.BMouseEvent;

public class TableController
{
  public BTable getTable() { return table; }
  public TableModel getModel() { return table.getModel(); }
  protected void cellDoubleClicked(BMouseEvent event, int row, int column) {}
  /** A press on a cell: a popup trigger opens the cell's popup, a double click is a double click. */
  protected void cellPressed(BMouseEvent event, int row, int column)
  {
    if (event.isPopupTrigger()) popup(event, row, column);
    else if (event.getClickCount() > 1) cellDoubleClicked(event, row, column);
  }
  /** The stand-in user presses a cell (selecting its row unless it is selected already). */
  public void press(BMouseEvent event, int row, int column)
  {
    if (!table.getSelection().isSelected(row)) { table.getSelection().deselectAll(); table.getSelection().select(row); }
    cellPressed(event, row, column);
  }
  /** A double click (click count 2) goes to the selected row's cellDoubleClicked. */
  public void mousePressed(BMouseEvent event) { int row = table.getSelection().getRow(); if (event.getClickCount() == 2 && row >= 0) cellDoubleClicked(event, row, 0); }
  protected void popup(BMouseEvent event, int row, int column) { if (row >= 0) cellPopup(event, row, column); else backgroundPopup(event); }
  protected void cellPopup(BMouseEvent event, int row, int column) {}
  protected void backgroundPopup(BMouseEvent event) {}
  void setTable(BTable t) { table = t; }
  private BTable table;
}
