// Stand-in for the Niagara framework's ListModel: the items of a list widget.
package javax.baja.ui.list;

import java.util.ArrayList;
import java.util.List;
import javax.baja.gx.BImage;

public class ListModel
{
  public int getItemCount() { return items.size(); }
  public Object getItem(int index) { return items.get(index); }
  public int indexOf(Object item) { for (int i = 0; i < getItemCount(); i++) if (item.equals(getItem(i))) return i; return -1; }
  public void addItem(Object item) { items.add(item); changed(); }
  public void removeItem(Object item) { items.remove(item); changed(); }
  public void removeItem(int index) { items.remove(index); changed(); }
  public void removeAllItems() { items.clear(); changed(); }
  public void setItems(Object[] a) { items.clear(); java.util.Collections.addAll(items, a); changed(); }
  public Object[] getItems() { Object[] a = new Object[getItemCount()]; for (int i = 0; i < a.length; i++) a[i] = getItem(i); return a; }
  public BList getList() { return list; }
  public void updateList() { changed(); }
  void setList(BList list) { this.list = list; }
  protected void changed() { if (list != null) list.fireListModified(); }
  private final List<Object> items = new ArrayList<>();
  private BList list;
  /**
   * The icon is dropped in this stub; Niagara's list shows it beside the item.
   */
  public void addItem(BImage icon, Object item) { addItem(item); }
}
