// Stand-in for the Niagara framework's BTransferWidget: a widget that takes part in copy, paste and drag and drop.
package javax.baja.ui.transfer;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BTransferWidget extends BWidget
{
  public Object doCopy() throws Exception { return null; }
  public Object doCut() throws Exception { return null; }
  public void doPaste(TransferContext cx) throws Exception {}
  public void doDelete() throws Exception {}
  public void doDrop(TransferContext cx) throws Exception {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTransferWidget.class);
}
