package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BPartInstallStatus;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.ui.table.TableCellRenderer;

/**
 * This class provides colors the text based on a column a row is in.  Cells
 * in row with an action available that have not been action yet are a particular
 * color, while other values have an opposite color.
 *
 */
public class SoftwareCellRenderer
  extends TableCellRenderer
{

  public SoftwareTableModel getSoftwareTableModel() { return (SoftwareTableModel)getTable().getModel(); }

  /**
   * Only the comment column is recolored. A pending install action wins over the row status, so
   * any action other than noChange shows blue whatever the status is.
   */
  public BBrush getForeground(Cell cell)
  { 
    if (cell.column == SoftwareTableModel.COMMENT_COL)
    {
      // If an install action is pending, show the recommendation with a different color
      if (getSoftwareTableModel().getInstallStatusAt(cell.row) != BPartInstallStatus.noChange) return BColor.blue.toBrush();
      // Out-of-date and bad statuses show red, and not-installed statuses show blue. Every other
      // status falls through to the theme color.
      switch(getSoftwareTableModel().getStatusAt(cell.row))
      {
        case SoftwareTableModel.STATUS_EARLIER:
        case SoftwareTableModel.STATUS_DIFFERENT:
        case SoftwareTableModel.STATUS_BAD_INSTALLABLE:
        case SoftwareTableModel.STATUS_BAD_TARGET:
        case SoftwareTableModel.STATUS_BOTH_BAD:
        case SoftwareTableModel.STATUS_EARLIER_COMMISSION: return BColor.red.toBrush();
        case SoftwareTableModel.STATUS_NOT_INSTALLED:
        case SoftwareTableModel.STATUS_NOT_INSTALLED_COMMISSION: return BColor.blue.toBrush();
      }
    }
    return super.getForeground(cell);
  }
  
  /**
   * While selected, only the out-of-date and bad statuses stay red. The commission and
   * not-installed statuses use the theme selection color.
   */
  public BBrush getSelectionForeground(Cell cell)
  {
    int status = getSoftwareTableModel().getStatusAt(cell.row);
    if (cell.column == SoftwareTableModel.COMMENT_COL)
    {
      switch (status)
      {
        case SoftwareTableModel.STATUS_EARLIER:
        case SoftwareTableModel.STATUS_DIFFERENT:
        case SoftwareTableModel.STATUS_BAD_INSTALLABLE:
        case SoftwareTableModel.STATUS_BAD_TARGET:
        case SoftwareTableModel.STATUS_BOTH_BAD: return BColor.red.toBrush();
      }
    }
    return super.getSelectionForeground(cell);
  }

  public double getPreferredCellWidth(Cell cell)
  {
    String text = getCellText(cell);

    // 12 pixels of padding around the text. An icon adds 20 more (2 gap, 16 icon, 2 gap), the same
    // amount paintCell moves x by.
    double width = Theme.table().getCellFont().width(text) + 12;

    if (getSoftwareTableModel().getCellIcon(cell.row, cell.column) != null) width += 2 + 16 + 2;

    return width;
  }
  
  public void paintCell(Graphics g, Cell cell)
  {
    SoftwareTableModel model = getSoftwareTableModel();

    // paint themed table background
    paintCellBackground(g, cell);

    double x = 2.0; // default left-aligned
    // Centers a 16-pixel icon vertically; for example, a 20-high cell gives y = 2.
    double y = (cell.height - 16)/2;

    // paint icon
    BImage icon = model.getCellIcon(cell.row, cell.column);
    if (icon != null)
    {
      g.drawImage(icon, x, y);
      x += 2 + 16 + 2;
    }

    // get text
    String text = getCellText(cell);
    
    // align text (1 = center, 2 = right)
    BFont font = Theme.table().getCellFont();
    switch (model.getColumnAlignment(cell.column).getOrdinal())
    {
      case 1:
        x = (cell.width - font.width(text))/2;
        break;
      case 2:
        x = cell.width - 2.0 - font.width(text);
        break;
    }

    // paint text
    g.setBrush(cell.selected ? getSelectionForeground(cell) : getForeground(cell));
    g.setFont(font);
    // The baseline sits 2 pixels below the top plus the font ascent.
    g.drawString(text, x, 2 + font.getAscent());
  }

}
