// Stand-in for the Niagara framework's TableSelection: which rows of a table are selected.
package javax.baja.ui.table;

import java.util.TreeSet;

public class TableSelection
{
  public BTable getTable() { return table; }
  public boolean isSelected(int row) { return rows.contains(row); }
  public void select(int row) { if (table != null && !table.isMultipleSelection()) rows.clear(); rows.add(row); update(); }
  public void select(int from, int to) { for (int i = from; i <= to; i++) rows.add(i); update(); }
  public void deselectAll() { rows.clear(); update(); }
  public void selectAll() { for (int i = 0; i < table.getModel().getRowCount(); i++) rows.add(i); update(); }
  public int getRow() { return rows.isEmpty() ? -1 : rows.first(); }
  public int[] getRows() { return rows.stream().mapToInt(Integer::intValue).toArray(); }
  public int getRowCount() { return rows.size(); }
  public boolean isEmpty() { return rows.isEmpty(); }
  public void updateTable() {}
  void setTable(BTable t) { table = t; }
  private void update() { updateTable(); if (table != null) table.fire(BTable.selectionModified, null, null); }
  private final TreeSet<Integer> rows = new TreeSet<>();
  private BTable table;
}
