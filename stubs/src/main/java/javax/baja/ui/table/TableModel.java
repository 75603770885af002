// Stand-in for the Niagara framework's TableModel: the rows and columns of a table widget.
package javax.baja.ui.table;

import javax.baja.gx.BImage;

public abstract class TableModel
{
  public abstract int getRowCount();
  public abstract int getColumnCount();
  public abstract Object getValueAt(int row, int col);
  public String getColumnName(int col) { return String.valueOf(col); }
  public BImage getRowIcon(int row) { return null; }
  public BImage getCellIcon(int row, int col) { return null; }
  public boolean isColumnSortable(int col) { return false; }
  public void sortByColumn(int col, boolean ascending) {}
  public BTable getTable() { return table; }
  public TableSelection getSelection() { return table == null ? null : table.getSelection(); }
  public void updateTable() { if (table != null) table.fire(BTable.tableModified, null, null); }
  void setTable(BTable t) { table = t; }
  private BTable table;
  public void updateTable(boolean resizeColumns) { updateTable(); }
  public javax.baja.ui.enums.BHalign getColumnAlignment(int col) { return javax.baja.ui.enums.BHalign.left; }
}
