// Stand-in for the Niagara framework's SortableTableUtil: sorting of table rows by a column, ties in original order.
package com.tridium.platform.ui.util;

import java.util.Comparator;

public final class SortableTableUtil
{
  private SortableTableUtil() {}

  public interface SortableRow
  {
    Object getRowId();
    int compareToRowForColumn(SortableRow row, int column);
  }

  public interface Model
  {
    SortableRow getSortableRow(int row);
    int getRowCount();
    boolean isSortAscending();
    int getSortColumn();
  }

  /** By the rows' ids (their original order). */
  public static class OriginalOrderComparator implements Comparator<SortableRow>
  {
    public OriginalOrderComparator(Model model) {}
    public int compare(SortableRow a, SortableRow b) { return ((Comparable<Object>)a.getRowId()).compareTo(b.getRowId()); }
  }

  /** By the model's sort column and direction, then by the override. */
  public static class RowComparator implements Comparator<SortableRow>
  {
    public RowComparator(Model model, Comparator<SortableRow> override) { this.model = model; this.override = override; }
    public int compare(SortableRow a, SortableRow b)
    {
      int c = model.getSortColumn() < 0 ? 0 : a.compareToRowForColumn(b, model.getSortColumn());
      if (!model.isSortAscending()) c = -c;
      return c != 0 || override == null ? c : override.compare(a, b);
    }
    private final Model model;
    private final Comparator<SortableRow> override;
  }
}
