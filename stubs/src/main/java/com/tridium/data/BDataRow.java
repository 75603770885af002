// Stand-in for the Niagara framework's BDataRow: one row of a data table, its cells by column.
package com.tridium.data;

import java.util.Map;
import javax.baja.collection.Column;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataRow extends BObject
{
  public BDataRow(Map<String, BIDataValue> cells) { this.cells = cells; }

  public BIDataValue cell(Column column) { return cells.get(column.getName()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRow.class);

  private final Map<String, BIDataValue> cells;
}
