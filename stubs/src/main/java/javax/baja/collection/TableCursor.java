// Stand-in for the Niagara framework's TableCursor: steps through the rows of a table.
package javax.baja.collection;

import javax.baja.data.BIDataValue;
import javax.baja.sys.IterableCursor;

public interface TableCursor<T> extends IterableCursor<T>
{
  BIDataValue cell(Column column);

  default String getString(Column column) { return String.valueOf(cell(column)); }
}
