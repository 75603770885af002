// Stand-in for the Niagara framework's BIDataTable: a table of data rows.
package javax.baja.data;

import javax.baja.collection.BITable;

public interface BIDataTable<T> extends BITable<T>
{
}
