/*
 * Shows a sortable table with one row per Niagara station in the network: host id, name with
 * extension status, last license update and license status. From it the user can poll license
 * status or open a station's license extension. Loading the view queries the station slot paths,
 * wraps each station's license extension in a row that subscribes to it, and hands the rows to the
 * table model. The model links itself into every row, so component events refresh the table. The
 * poll and details commands read rows and selection from the shared model, and deactivation
 * unsubscribes every row.
 */
package com.tridium.provisioningNiagara.ui.license;

import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.SortableTableUtil;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;
import com.tridium.provisioningNiagara.license.BLicenseStatus;
import com.tridium.provisioningNiagara.license.BSupervisorLicenses;
import com.tridium.ui.theme.Theme;

import java.util.Comparator;

import javax.baja.batchJob.BValueList;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.util.TextUtil;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

public class BNetworkLicenseSummary extends BWbComponentView
  implements CommandBindings.Support
{

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * No-arg constructor.
   */
  public BNetworkLicenseSummary() 
  { 
    CommandBindings bindings = new CommandBindings();
    model = new StationStatusModel();

    bindings.setSupport(this);

    // Details needs exactly one selected row and is also the double-click action; poll is always
    // enabled and works on the selection or on every row.
    bindings.addCommand(detailsCommand = new DetailsCommand(this), BCommandEnablePolicy.singleSelection);
    bindings.addCommand(pollCommand = new PollCommand(this), BCommandEnablePolicy.always);
    bindings.setDoubleClickCommand(detailsCommand);
    
    // The bound table and its selection route table activity through the bindings, which enable
    // each command by its policy through setBoundCommandEnabled.
    BTable table = new BCommandBoundTable(model, new CommandBindings.TableController(bindings));
    table.setSelection(new CommandBindings.TableSelection(bindings));
    
    BBrush tableControlBackground = Theme.scrollPane().getControlBackground();
    
    BScrollPane tablePane = new BScrollPane(table);
    tablePane.setViewportBackground(tableControlBackground);
    tablePane.setBorderPolicy(BScrollBarPolicy.asNeeded);

    // The edge pane holds two empty boxes as spacers, the button pane with only the poll command,
    // and the bordered, inset scroll pane as its center.
    setContent(new BEdgePane(
      new BBox(550, 0),
      new BBorderPane(new BButtonPane(new Command[] { pollCommand }), BInsets.make(4, 5, 4, 5)),
      new BBox(0, 250),
      null,
      new BBorderPane(new BBorderPane(tablePane, BBorder.inset, BInsets.DEFAULT), 0, 0, 4, 0)));
  }

////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx) 
    throws Exception
  {
    // The BQL query runs against the component space of the loaded value and returns station slot
    // paths in one column; only the first column is read.
    BIDataTable stationColl = (BIDataTable)BOrd.make("service:niagaraDriver:NiagaraNetwork|bql:select slotPath from niagaraDriver:NiagaraStation stop").get(((BComponent)value).getComponentSpace());
    Column ordCol = stationColl.getColumns().get(0);
    Array<StationStatusRow> rows = new Array<StationStatusRow>(StationStatusRow.class);
    TableCursor cur = stationColl.cursor();
    while(cur.next()) 
    {
      // Each slot path is resolved relative to the loaded value.
      BNiagaraStation station = (BNiagaraStation)BOrd.make(cur.getString(ordCol)).get(value);
      // The station is leased to depth 1 before its license mixin is read.
      station.lease(1);
      BLicenseStationExt ext = (BLicenseStationExt)station.getMixIn(BLicenseStationExt.TYPE);
      // Each row subscribes to its extension as soon as it is built, so rows must later be
      // released through cleanup.
      rows.add(new StationStatusRow(ext));
    }

    // Loading replaces any earlier rows, which are unsubscribed first.
    model.load(rows);
  }

  /**
   * The supervisor licenses are the view's current value; the poll command relies on this cast.
   */
  protected BSupervisorLicenses getSupervisorLicenses() { return (BSupervisorLicenses)getCurrentValue(); }

////////////////////////////////////////////////////////////////
// BFrameView
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return ICON; }

  public void deactivated()
  {
    super.deactivated();
    // Releases the row subscriptions when the view is deactivated, so stations stop sending events
    // to a hidden table.
    model.cleanup();
  }

////////////////////////////////////////////////////////////////
// CommandBindings.Support
////////////////////////////////////////////////////////////////

  public void setBoundCommandEnabled(Command command, boolean enabled)
  {
    command.setEnabled(enabled);
  }
  
  private StationStatusModel model;

////////////////////////////////////////////////////////////////
// StationStatusModel
////////////////////////////////////////////////////////////////

  private static class StationStatusModel extends TableModel implements SortableTableUtil.Model
  {
  
    public StationStatusModel()
    {
    }
  
    /** 
     * Load this model with the specified rows.
     */
    public void load(Array rows)
    {
      // Old rows are unsubscribed before the new list replaces them; on the first load the list is
      // empty, so nothing happens.
      cleanup();
      this.rows = rows;
      for (int i = 0; i < rows.size(); i++)
      {
        ((StationStatusRow)rows.get(i)).setModel(this);
      }
      // The first sort uses an original-order comparator and clears needsSort.
      sortValues(new SortableTableUtil.OriginalOrderComparator(this));
    }

    /**
     * Unsubscribe the rows from their stations.
     */
    public void cleanup()
    {
      for (int i = 0; i < rows.size(); i++)
      {
        ((StationStatusRow)rows.get(i)).unsubscribeAll();
      }
    }
    
// TableModel
  
    public int getRowCount()
    {
      return rows.size();
    }
    
    public int getColumnCount()
    {
      // Fixed at four, matching the four column constants; any other index throws
      // ArrayIndexOutOfBoundsException in the name and value lookups.
      return 4;
    }
    
    public String getColumnName(int col)
    {
      switch (col)
      {
      case COL_HOST_ID:
        return LEX.getText("NetworkLicenseSummary.col.hostId");
      case COL_NAME:        
        return LEX.getText("NetworkLicenseSummary.col.name"); 
      case COL_LAST_UPDATED:
        return LEX.getText("NetworkLicenseSummary.col.lastUpdated");
      case COL_STATUS:
        return LEX.getText("NetworkLicenseSummary.col.status");
      default: 
        throw new ArrayIndexOutOfBoundsException();
      }
    }
    
    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
      case COL_HOST_ID:
        return getRow(row).getHostId();
      case COL_NAME:
        // The name cell is the station display name, a space, then the extension status as text.
        return getRow(row).getStationDisplayName() + " " + getRow(row).getExtension().getStatus();
      case COL_LAST_UPDATED:
        // Last updated shows empty text while the license status is unknown, and otherwise the
        // extension's last update as text.
        return getRow(row).getExtension().getLicenseStatus() == BLicenseStatus.unknown ? "" : getRow(row).getExtension().getLastUpdate().toString();
      case COL_STATUS:
        return getRow(row).getExtension().getLicenseStatus();
      default: throw new ArrayIndexOutOfBoundsException();
      }
    }

// Model
    
    public SortableTableUtil.SortableRow getSortableRow(int row)
    {
      return (SortableTableUtil.SortableRow)getRow(row);
    }
    
// Sorting
  
    public StationStatusRow getRow(int row)
    {
      return (StationStatusRow)rows.get(row);
    }
    
    public boolean isColumnSortable(int col) { return true; }
    
    /** Sort by given column. */
    public void sortByColumn(int column, boolean ascending)
    {
      // Re-sorting is skipped when the column and direction are unchanged and no sort is pending,
      // so clicking the current header with the same direction does nothing.
      if (!needsSort && column == sortColumn && ascending == sortAscending) return;
      sortColumn    = column;
      sortAscending = ascending;
      sortValues(null);
    }
    
    /** Sort rows by current col and ascending state. */
    protected void sortValues(Comparator c)
    {
      needsSort = false;
      // Sorting works on a trimmed copy of the rows and then replaces the list. The row comparator
      // uses the current column and direction, and the comparator passed in is null for column
      // sorts.
      rows = new Array(rows.trim()).sort(new SortableTableUtil.RowComparator(this, c));
      // With no table attached yet, there is no selection to clear. Once a table is attached, the
      // selection is cleared because row indices change, and the table is refreshed.
      if (getTable() != null)
        {
        getTable().getSelection().deselectAll();
        updateTable(true);
      }
    }
    
  
    public boolean isSortAscending() { return sortAscending; }
    public int getSortColumn()       { return sortColumn; }

    /**
     * The default sort is ascending by status.
     */
    private int sortColumn = COL_STATUS;
    private boolean sortAscending = true;
    private boolean needsSort = false;

    private Array rows = new Array(StationStatusRow.class);
    
  }

//////////////////////////////////////////////////////////
// Row
//////////////////////////////////////////////////////////
  
  private static class StationStatusRow extends Subscriber implements SortableTableUtil.SortableRow
  {
    
   public StationStatusRow(BLicenseStationExt naxStation)
   {
      this.licenseExt = naxStation;
      // Subscribes to the extension at unlimited depth, so events from anywhere below it reach
      // event().
      subscribe(licenseExt, Integer.MAX_VALUE);
    }

    public String getHostId()
    {
      return licenseExt.getLicenseSummary().getHostId();
    }
    
    public String getStationName()
    {
      return getStation().getStationName();
    }
    
    public String getStationDisplayName()
    {
      return getStation().getDisplayName(null);
    }
    
    public BNiagaraStation getStation()
    {
      return licenseExt.getNiagaraStation();
    }
    
    public BLicenseStatus getLicenseStatus()
    {
      return licenseExt.getLicenseStatus();
    }
    
    public BLicenseStationExt getExtension() { return licenseExt; }
    
   public void event(BComponentEvent evt)
    {
      // A row gets its model from load; events that arrive before then are ignored.
      if (model != null)
        {
        model.updateTable();
        }
    }    
    
    public Object getRowId()
    {
      // The station name identifies a row across sorts.
      return getStationName();
    }
    
    public int compareToRowForColumn(SortableTableUtil.SortableRow other, int col)
    {
      StationStatusRow otherAnnRow = (StationStatusRow)other;
      switch (col)
      {
        case COL_NAME:
          return TextUtil.toLowerCase(getStationDisplayName()).compareTo(TextUtil.toLowerCase(otherAnnRow.getStationDisplayName()));    
        case COL_HOST_ID:
          return getHostId().compareTo(otherAnnRow.getHostId());
        case COL_STATUS:
          // Status sort orders by the ordinal of the license status and breaks ties by
          // case-insensitive display name. For example, two rows with equal status named Beta and
          // alpha sort alpha first.
          if (getLicenseStatus() == otherAnnRow.getLicenseStatus())
            return TextUtil.toLowerCase(getStationDisplayName()).compareTo(TextUtil.toLowerCase(otherAnnRow.getStationDisplayName()));
          else if (getLicenseStatus().getOrdinal() > otherAnnRow.getLicenseStatus().getOrdinal())
            return 1;
          else
            return -1;    
        case COL_LAST_UPDATED:
          // Compares last-update values directly, including rows whose status is unknown, whose
          // cell shows empty text.
          return getExtension().getLastUpdate().compareTo(otherAnnRow.getExtension().getLastUpdate());
        default:
          throw new ArrayIndexOutOfBoundsException();
      }
    }
    
    
    public void setModel(TableModel model)
    {
      this.model = model;
      
    }
    
    private BLicenseStationExt licenseExt;
    private TableModel model = null;
   
  }
  
//////////////////////////////////////////////////////////////////
// Commands
//////////////////////////////////////////////////////////////////

  private static class PollCommand
    extends AsyncCommand
  {

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    public PollCommand(BNetworkLicenseSummary summary)
    {
      super(summary, summary.getLexicon(), "NetworkLicenseSummary.pollCommand");
      this.summary = summary;
    }

////////////////////////////////////////////////////////////////
// Async
////////////////////////////////////////////////////////////////

    public void doInvokeAsync()
    {
      try
      {
        // startActive and stopActive bracket the work, and stopActive runs in finally even when
        // collecting names or updating fails.
        startActive();
        
        // with no selection, every station is polled
        int[] selectedRows = summary.model.getSelection().getRows();
        int count = selectedRows.length;
        if (count == 0)
        {
          count = summary.model.getRowCount();
        }
        
        BValueList hostNames = BValueList.DEFAULT;
        for (int i=0; i < count; i++) 
        {
         
          // Example: a selection of rows 2 and 5 gives a count of 2 and visits rows 2 then 5; no
          // selection over 3 rows visits rows 0, 1 and 2.
          int row = selectedRows.length == 0 ? i : selectedRows[i];
          
          // Station names, not display names, are sent.
          hostNames = BValueList.add(hostNames, BString.make(summary.model.getRow(row).getStation().getStationName()));
        }
        
        // All collected names go in one call to the supervisor licenses.
        summary.getSupervisorLicenses().updateStationLicenseStatus(hostNames);
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      finally
      {
        stopActive();
      }
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private final BNetworkLicenseSummary summary;

  }

////////////////////////////////////////////////////////////////
// Details
////////////////////////////////////////////////////////////////

  private static class DetailsCommand
    extends Command
  {

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    public DetailsCommand(BNetworkLicenseSummary summary)
    {
      super(summary, summary.getLexicon(), "NetworkLicenseSummary.detailsCommand");
      this.summary = summary;
    }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

    public CommandArtifact doInvoke()
    {
      try
      {
        BWbShell shell = BWbShell.getWbShell(summary);
        
        // Without a shell, the command does nothing.
        if (shell != null)
        {
          // Uses the single selected row, which the enable policy requires, and navigates to that
          // row's license extension.
          shell.hyperlink(summary.model.getRow(summary.model.getSelection().getRow()).getExtension().getNavOrd());
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    private final BNetworkLicenseSummary summary;



  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BNetworkLicenseSummary.class);

  /**
   * The table shows its columns in the order of these values: name, host id, status, last updated.
   * The switch statements list the cases in a different order.
   */
  private static final int COL_NAME         = 0;
  private static final int COL_HOST_ID      = 1;
  private static final int COL_STATUS       = 2;
  private static final int COL_LAST_UPDATED = 3;
  
  private static final Lexicon LEX = Lexicon.make("provisioningNiagara");
  private static final BIcon ICON = BIcon.std("doc.png"); 
  
  private DetailsCommand detailsCommand;
  private PollCommand pollCommand;
  

}
