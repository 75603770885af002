// Stand-in for the Niagara framework's BCommandBoundTable: a table whose commands follow its selection.
package com.tridium.platform.ui.util;

import javax.baja.sys.*;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;

public class BCommandBoundTable extends BTable
{
  public BCommandBoundTable() {}
  public BCommandBoundTable(TableModel model, TableController controller) { super(model, controller); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCommandBoundTable.class);
}
