// Stand-in for the Niagara framework's TableCellRenderer: how a table's cells would be painted; paints nothing.
package javax.baja.ui.table;

import javax.baja.gx.*;

public class TableCellRenderer
{
  public static class Cell
  {
    public Cell(BTable table, int row, int column, Object value, boolean selected) { this.table = table; this.row = row; this.column = column; this.value = value; this.selected = selected; }
    public final BTable table;
    public final int row, column;
    public final Object value;
    public final boolean selected;
    public double width = 100, height = 18;
    public String getText() { return String.valueOf(value); }
  }
  public BBrush getForeground(Cell cell) { return BBrush.DEFAULT; }
  public BBrush getSelectionForeground(Cell cell) { return BBrush.DEFAULT; }
  public double getPreferredCellWidth(Cell cell) { return 0; }
  /**
   * Draws nothing in this stub, unlike Niagara, where the renderer paints the cell.
   */
  public void paintCell(Graphics g, Cell cell) {}
  public String getCellText(Cell cell) { return cell.getText(); }
  public BTable getTable() { return table; }
  void setTable(BTable t) { table = t; }
  private BTable table;
  public void paintCellBackground(Graphics g, Cell cell) {}
}
