// Stand-in for the Niagara framework's ListSelection: which rows of a list are selected.
package javax.baja.ui.list;

import java.util.TreeSet;

public class ListSelection
{
  public BList getList() { return list; }
  public boolean isSelected(int i) { return rows.contains(i); }
  public void select(int i) { if (!list.isMultipleSelection()) rows.clear(); rows.add(i); updateList(); }
  public void select(int from, int to) { for (int i = from; i <= to; i++) rows.add(i); updateList(); }
  public void deselectAll() { rows.clear(); updateList(); }
  public void selectAll() { for (int i = 0; i < list.getModel().getItemCount(); i++) rows.add(i); updateList(); }
  public int getFirstSelected() { return rows.isEmpty() ? -1 : rows.first(); }
  public int[] getSelectedIndices() { return rows.stream().mapToInt(Integer::intValue).toArray(); }
  public int getSelectionCount() { return rows.size(); }
  public boolean isEmpty() { return rows.isEmpty(); }
  public void updateList() { if (list != null) list.fire(BList.selectionModified, null, null); }
  void setList(BList list) { this.list = list; }
  private final TreeSet<Integer> rows = new TreeSet<>();
  private BList list;
  public void select(int i, boolean add) { if (!add) rows.clear(); rows.add(i); updateList(); }
  public int[] getItems() { return getSelectedIndices(); }
}
