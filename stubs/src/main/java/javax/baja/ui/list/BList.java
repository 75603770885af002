// Stand-in for the Niagara framework's BList: a list of items with a model, a selection and a controller.
package javax.baja.ui.list;

import javax.baja.sys.*;
import javax.baja.ui.transfer.BTransferWidget;

public class BList extends BTransferWidget
{
  public static final Topic listModified = newTopic(0);
  public static final Topic selectionModified = newTopic(0);
  public static final Topic actionPerformed = newTopic(0);

  public BList() { this(new DefaultListModel()); }
  public BList(ListModel model) { setModel(model); setSelection(new ListSelection()); }

  public ListModel getModel() { return model; }
  public void setModel(ListModel model) { this.model = model; model.setList(this); }
  public ListSelection getSelection() { return selection; }
  public void setSelection(ListSelection s) { selection = s; s.setList(this); }
  public Object getController() { return controller; }
  public void setController(Object c) { controller = c; }
  public boolean isMultipleSelection() { return multiple; }
  public void setMultipleSelection(boolean m) { multiple = m; }
  public void addItem(Object item) { model.addItem(item); }
  public void removeItem(Object item) { model.removeItem(item); }
  public void removeAllItems() { model.removeAllItems(); }
  public Object getSelectedItem() { int i = selection.getFirstSelected(); return i < 0 ? null : model.getItem(i); }
  public Object[] getSelectedItems()
  {
    int[] r = selection.getSelectedIndices();
    Object[] a = new Object[r.length];
    for (int i = 0; i < r.length; i++) a[i] = model.getItem(r[i]);
    return a;
  }
  public void setSelectedItem(Object item) { int i = model.indexOf(item); if (i >= 0) selection.select(i); }
  void fireListModified() { fire(listModified, new javax.baja.ui.event.BWidgetEvent(0, this), null); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BList.class);
  private ListModel model;
  private ListSelection selection;
  private Object controller;
  private boolean multiple;
  public int getItemCount() { return model.getItemCount(); }
  public Object getItem(int i) { return model.getItem(i); }
}
