// Stand-in for the Niagara framework's BCheckList: a list whose items each have a check box.
package javax.baja.ui.list;

import java.util.HashSet;
import java.util.Set;
import javax.baja.sys.*;

public class BCheckList extends BList
{
  public BCheckList() {}
  public BCheckList(ListModel model) { super(model); }
  public boolean isChecked(int i) { return checked.contains(getModel().getItem(i)); }
  public void setChecked(int i, boolean c) { Object o = getModel().getItem(i); if (c) checked.add(o); else checked.remove(o); }
  public boolean isItemChecked(Object o) { return checked.contains(o); }
  public void setItemChecked(Object o, boolean c) { if (c) checked.add(o); else checked.remove(o); }
  public void checkAll() { for (Object o : getModel().getItems()) checked.add(o); }
  public void uncheckAll() { checked.clear(); }
  public Object[] getCheckedItems() { java.util.List<Object> l = new java.util.ArrayList<>(); for (Object o : getModel().getItems()) if (checked.contains(o)) l.add(o); return l.toArray(); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckList.class);
  private final Set<Object> checked = new HashSet<>();
}
