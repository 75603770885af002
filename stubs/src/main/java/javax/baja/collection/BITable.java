// Stand-in for the Niagara framework's BITable: rows under named columns.
package javax.baja.collection;

public interface BITable<T>
{
  ColumnList getColumns();
  TableCursor<T> cursor();
}
