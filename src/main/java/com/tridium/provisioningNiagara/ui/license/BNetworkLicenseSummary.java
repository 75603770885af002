/*
 * Lists every NiagaraStation under the NiagaraNetwork service as a sortable table row with its
 * name and status, host id, license status and last update time. doLoadValue queries the station
 * slot paths, resolves and leases each station, and wraps its BLicenseStationExt in a
 * StationStatusRow. Each row subscribes to its extension and asks the model to refresh the table
 * on any component event. StationStatusModel owns the rows and sorts them through
 * SortableTableUtil, by license status ascending by default. It drops every subscription on reload
 * and when the view is deactivated. CommandBindings ties enablement to the table selection:
 * Details needs exactly one selected row and also runs on double-click. Poll is always enabled and
 * asks the BSupervisorLicenses value to update license status for the selected stations, or for
 * all of them when none are selected.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.baja.batchJob.BValueList;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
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
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BNetworkLicenseSummary is the view for auditing licenses
 * from a summary point of view
 *
 */
public class BNetworkLicenseSummary
  extends BWbComponentView
  implements CommandBindings.Support
{
//region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkLicenseSummary.class);
  
  /**
   * Constructor
   */
  public BNetworkLicenseSummary()
  {
    CommandBindings bindings = new CommandBindings();
    model = new StationStatusModel();

    // The bindings call back into setBoundCommandEnabled on this view whenever a command's enable
    // state should change.
    bindings.setSupport(this);

    DetailsCommand detailsCommand;
    bindings.addCommand(detailsCommand = new DetailsCommand(), BCommandEnablePolicy.singleSelection);
    PollCommand pollCommand;
    bindings.addCommand(pollCommand = new PollCommand(), BCommandEnablePolicy.always);

    bindings.setDoubleClickCommand(detailsCommand);

    // Both the controller and the selection route through the bindings, so clicks and selection
    // changes drive the command enable policies and the double-click command.
    BTable table = new BCommandBoundTable(model, new CommandBindings.TableController(bindings));
    table.setSelection(new CommandBindings.TableSelection(bindings));
    
    BBrush bgcolor = Theme.scrollPane().getControlBackground();
    BScrollPane scrollpane = new BScrollPane(table);
    scrollpane.setViewportBackground(bgcolor);
    scrollpane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    

    setContent
    (
      new BEdgePane
      (
        new BBox(550, 0),
        new BBorderPane(new BButtonPane( new Command[] { pollCommand } ), BInsets.make(4, 5, 4, 5)),
        new BBox(0, 250),
        null,
        new BBorderPane(new BBorderPane(scrollpane, BBorder.inset, BInsets.DEFAULT), 0, 0, 4, 0)
      )
    );
  }

//endregion

//region Subscriptions
  @Override
  protected void doLoadValue(BObject value, Context context) throws Exception
  {
    // The BQL result has a single column of slot paths, one per station, and is resolved in the
    // component space of the loaded value. The value must therefore be a BComponent.
    BIDataTable<?> data = (BIDataTable<?>)BOrd.make("service:niagaraDriver:NiagaraNetwork|bql:select slotPath from niagaraDriver:NiagaraStation stop").get(((BComponent) value).getComponentSpace());

    Column slotPathCol = data.getColumns().get(0);
    List<StationStatusRow> rows = new ArrayList<>();
    for (TableCursor<?> c = data.cursor(); c.next();)
    {
      // Each slot path string is made into an ord and resolved relative to the loaded value.
      BNiagaraStation ns = (BNiagaraStation)BOrd.make(c.cell(slotPathCol).toString()).get(value);
      ns.lease(1);
      BLicenseStationExt ext = (BLicenseStationExt) ns.getMixIn(BLicenseStationExt.TYPE);
      // Constructing the row immediately subscribes it to the extension.
      rows.add(new StationStatusRow(ext));
    }

    // load first unsubscribes the rows it held before, so reloading does not leave old extensions
    // pushing updates.
    model.load(rows);
  }

  /**
   * @return the view's current value, as a BSupervisorLicenses
   */
  protected BSupervisorLicenses getSupervisorLicenses() { return (BSupervisorLicenses)getCurrentValue(); }

  /**
   * Returns the Workbench icon for this view
   *
   * @return The BIcon for this view
   */
  public BIcon getIcon()
  {
    return ICON;
  }

  @Override
  public void deactivated()
  {
    super.deactivated();
    // Dropping every row subscription here stops extension events from refreshing a table that is
    // no longer shown.
    model.cleanup();
  }

//endregion

//region Commands
  public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
  {
    // Enablement follows the binding policy directly, with no extra view-specific conditions.
    command.setEnabled(bindingBasedState);
  }

  private class DetailsCommand extends Command
  {
    public DetailsCommand() { super(BNetworkLicenseSummary.this, BNetworkLicenseSummary.this.getLexicon(), "NetworkLicenseSummary.detailsCommand"); }
  
    @Override
    public CommandArtifact doInvoke()
    {
      try
      {
        BWbShell shell = BWbShell.getWbShell(BNetworkLicenseSummary.this);
        if (shell != null)
        {
          // The single selected table row index is mapped through the model to its extension, and
          // Workbench navigates to that extension's nav ord. Nothing happens without a shell.
          shell.hyperlink(model.getRow(model.getSelection().getRow()).getExtension().getNavOrd());
        }
      }
      catch(Exception e)
      {
        // Failures are reported through CommandUtil instead of escaping doInvoke.
        CommandUtil.error(this, e);
      }
      return null;
    }
  }
  
  private class PollCommand extends AsyncCommand
  {
    public PollCommand()
    {
      super(BNetworkLicenseSummary.this, BNetworkLicenseSummary.this.getLexicon(), "NetworkLicenseSummary.pollCommand");
    }
  
    @Override
    public void doInvokeAsync()
    {
      try
      {
        // The matching stopActive sits in the finally block, so the active state ends even when
        // the update throws.
        startActive();
        
        int rows[] = model.getSelection().getRows();
        int limit = rows.length;
        // With no selection, every row is polled. For example, a selection of rows {2, 5} gives
        // limit 2 and names from rows 2 and 5. No selection over 4 rows gives rows 0 through 3.
        if (limit == 0)
        {
          limit = model.getRowCount();
        }
        BValueList selected = BValueList.DEFAULT;
        for (int i=0; i<limit; i++)
        {
          int idx = rows.length == 0 ? i : rows[i];
          // BValueList.add returns a new list, so the result is reassigned on each pass.
          selected = BValueList.add(selected, 
                                    BString.make(model.getRow(idx).getStation().getStationName()));
        }
        getSupervisorLicenses().updateStationLicenseStatus(selected);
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
  }
  
//endregion

//region Table

  private static class StationStatusRow
    extends Subscriber
    implements SortableTableUtil.SortableRow
  {
    private BLicenseStationExt licenseExt;
    public StationStatusRow(BLicenseStationExt licenseExt)
    {
      this.licenseExt = licenseExt;
      // The subscription uses the largest possible depth, so events from the extension and
      // anything below it reach event().
      subscribe(licenseExt, Integer.MAX_VALUE);
    }
    
    public void event(BComponentEvent event)
    {
      // The model is only set by StationStatusModel.load, so events that arrive before then are
      // ignored.
      if (model != null)
      {
        model.updateTable();
      }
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
    
    public BLicenseStationExt getExtension()
    {
      return licenseExt;
    }
    
    public Object getRowId()
    {
      // A row is identified by its station name.
      return getStationName();
    }

    /**
     * Sorting uses lower-cased display names for the name column. For the status column it
     * compares ordinals, so ordinal 1 against 3 returns -1. Equal status falls back to display
     * name. Host id and last update compare their raw values. Any other column index throws.
     */
    public int compareToRowForColumn(SortableTableUtil.SortableRow sr, int idx)
    {
      StationStatusRow row = (StationStatusRow)sr;
      switch (idx)
      {
        // station
        case COL_NAME:
        {
          String n1 = TextUtil.toLowerCase(getStationDisplayName());
          String n2 = TextUtil.toLowerCase(row.getStationDisplayName());
          return n1.compareTo(n2);
        }
        // hostId
        case COL_HOST_ID:
        {
          String id1 = getHostId();
          String id2 = row.getHostId();
          return id1.compareTo(id2);
        }
        // licenseStatus
        case COL_STATUS:
        {
          // Statuses are compared by identity. Only the same status object counts as a tie that
          // falls back to the name order.
          if (getLicenseStatus() == row.getLicenseStatus())
          {
            String n1 = TextUtil.toLowerCase(getStationDisplayName());
            String n2 = TextUtil.toLowerCase(row.getStationDisplayName());
            return n1.compareTo(n2);
          }
          // higher status ordinals sort after lower ones
          return getLicenseStatus().getOrdinal() > row.getLicenseStatus().getOrdinal() ? 1 : -1;
        }
        // lastUpdated
        case COL_LAST_UPDATED:
          return getExtension().getLastUpdate().compareTo(row.getExtension().getLastUpdate());
      }
      throw new ArrayIndexOutOfBoundsException();
    }
    
    public void setModel(TableModel value)
    {
      model = value;
    }
    /**
     * Filled in by StationStatusModel.load through setModel.
     */
    private TableModel model = null;
  }
    
  private static class StationStatusModel
    extends TableModel
    implements SortableTableUtil.Model
  {
    public StationStatusModel()
    {
    }

    public void load(List<StationStatusRow> value)
    {
      // Old rows are unsubscribed before the list is replaced, then each new row is pointed at
      // this model so its events can refresh the table.
      cleanup();
      rows = value;
      for(StationStatusRow row : rows)
        row.setModel(this);
      // The initial sort passes an override comparator, OriginalOrderComparator, into
      // RowComparator instead of relying on the column settings alone.
      sortValues(new SortableTableUtil.OriginalOrderComparator(this));
    }

    public void cleanup()
    {
      for (StationStatusRow row : rows)
        row.unsubscribeAll();
    }
    
    public int getRowCount()
    {
      return rows.size();
    }
    
    public int getColumnCount()
    {
      // Four columns match the indices COL_NAME through COL_LAST_UPDATED, which run from 0 to 3.
      return 4;
    }

    public String getColumnName(int column)
    {
      switch (column)
      {
        case COL_NAME:
          return LEX.getText("NetworkLicenseSummary.col.name");
        case COL_HOST_ID:
          return LEX.getText("NetworkLicenseSummary.col.hostId");
        case COL_STATUS:
          return LEX.getText("NetworkLicenseSummary.col.status");
        case COL_LAST_UPDATED:
          return LEX.getText("NetworkLicenseSummary.col.lastUpdated");        		
      }
      throw new ArrayIndexOutOfBoundsException();
    }
    
    public Object getValueAt(int row, int column)
    {
      switch (column)
      {
        case COL_NAME:
          // The name cell joins the station display name and the extension status with a single
          // space.
          return getRow(row).getStationDisplayName() + " " + getRow(row).getExtension().getStatus(); 
        case COL_HOST_ID:
          return getRow(row).getHostId();
        case COL_STATUS:
          return getRow(row).getExtension().getLicenseStatus();
        case COL_LAST_UPDATED:
          // A station whose license status is unknown shows an empty last-updated cell instead of
          // a timestamp.
          if ( getRow(row).getExtension().getLicenseStatus() == BLicenseStatus.unknown) {
            return "";
          }else {
            return getRow(row).getExtension().getLastUpdate().toString();
          }
      }
      throw new ArrayIndexOutOfBoundsException();
    }
    
  ////////////////////////////////////////////////////////////////
  // SortableTableUtil.Model
  ////////////////////////////////////////////////////////////////
    
    public SortableTableUtil.SortableRow getSortableRow(int row)
    {
      return getRow(row);
    }
    
    public StationStatusRow getRow(int row)     { return rows.get(row); }
    
    public boolean isColumnSortable(int column) { return true; }

    public void sortByColumn(int column, boolean ascending)
    {
      // When no resort is pending, asking again for the current column and direction returns
      // without sorting.
      if (!needsSort)
      {
        // nothing to do
        if (column == sortColumn && ascending == sortAscending) return;
      }
      
      sortColumn    = column;
      sortAscending = ascending;
      sortValues(null);
    }
    
    protected void sortValues(Comparator<SortableTableUtil.SortableRow> override)
    {
      needsSort = false;
      // Sorting a fresh copy leaves the list handed to load untouched.
      rows = new ArrayList<>(rows);
      rows.sort(new SortableTableUtil.RowComparator(this, override));
      // Until the model is attached to a table there is nothing to refresh. Once attached, the
      // selection is cleared because sorting changes which row each index points to.
      if (getTable() != null)
      {
        getTable().getSelection().deselectAll();
        updateTable(true);
      }
    }
    
    public boolean isSortAscending()            { return sortAscending; }
    public int     getSortColumn()              { return sortColumn; }

    /**
     * Rows start sorted by license status in ascending order.
     */
    private int     sortColumn    = COL_STATUS; // default = license status
    private boolean sortAscending = true;
    private boolean needsSort     = false;
    private List<StationStatusRow> rows = new ArrayList<>();
  }

//endregion

  private static final BIcon ICON = BIcon.std("doc.png");
  private static final Lexicon LEX = Lexicon.make("provisioningNiagara");
  
  private StationStatusModel model;
  /**
   * These column indices are shared by the model's column methods and the row comparator.
   */
  private static final int COL_NAME = 0;
  private static final int COL_HOST_ID = 1;
  private static final int COL_STATUS = 2;
  private static final int COL_LAST_UPDATED = 3;
}
