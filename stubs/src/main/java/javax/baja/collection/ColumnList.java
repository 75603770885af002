// Stand-in for the Niagara framework's ColumnList: the columns of a table.
package javax.baja.collection;

import java.util.List;

public class ColumnList
{
  public ColumnList(List<Column> columns) { this.columns = columns; }

  public Column get(int i) { return columns.get(i); }
  public Column get(String name)
  {
    for (Column c : columns) if (c.getName().equals(name)) return c;
    return null;
  }
  public int size() { return columns.size(); }

  private final List<Column> columns;
}
