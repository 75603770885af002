/*
 * Builds and shows a dialog that lists each enabled software station extension under the Niagara
 * network, and compares the given installable with what that station's last platform snapshot
 * holds. show() queries station slot paths with BQL and walks them behind a cancelable busy
 * dialog, making one subscribed row per enabled extension. It then wraps the rows in a sortable
 * model with command bindings and a colouring renderer. Rows refresh the table through a
 * back-pointer to the model, and the snapshot command re-snapshots selected rows on a worker
 * thread. On OK, the selected station names and an install-by-spec step are encoded into a view
 * query that hyperlinks to the job builder.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.batchJob.ui.ViewQueryParameter;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.part.BPart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.platform.ui.util.SortableTableUtil;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.software.BInstallBySpecStep;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.baja.batchJob.BValueList;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.util.TextUtil;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BString;
import javax.baja.sys.Subscriber;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

public class StationSoftwareStatusTable
{
  /**
   * @param view          Owner view
   * @param prov          Provisioning network extension
   * @param installable   Installable being applied
   * @param listener      Listener for snapshot task
   */
  public static void show(BWbView view, BProvisioningNiagaraNetworkExt prov, BInstallable installable, DaemonSessionTaskListener listener)
      throws Exception
  {
    // The network's space is resolved once so each slot path returned by the query can be turned
    // into a station below.
    BSpace space = BOrd.toSpace(prov);

    // A null installable, or one without a part, returns at once with no dialog, since every
    // status check looks the installable's part up in a snapshot.
    if (installable != null && installable.getPart() != null)
    {
      // The query yields a one-column table of station slot paths; column 0 is read for each row
      // of the cursor below.
      BIDataTable<?> data = (BIDataTable<?>) BOrd.make("service:niagaraDriver:NiagaraNetwork|bql:select slotPath from niagaraDriver:NiagaraStation stop").get(prov);
      Column slotPathCol = data.getColumns().get(0);

      // process installable
      List<StationStatusRow> rows = new ArrayList<>();

      // show busy dialog
      BLabel label = new BLabel(lex.getText("SoftwareContainerTree.checking.dlgTitle"));
      label.setHalign(BHalign.left);
      label.setValign(BValign.center);

      // The cancel flag is polled only at the top of each loop pass, so a station already being
      // processed finishes before the loop stops.
      Cancel cancel = new Cancel(view);

      BCommandDialog dlg = BCommandDialog.make(view,
          lex.getText("SoftwareContainerTree.checking.dlgTitle"),
          false,
          new BEdgePane(null, new BBox(200, 0), null, null, label),
          new DialogCommand[] { cancel },
          BImage.make("module://icons/x32/clock.png"));
      dlg.setBoundsCenteredOnOwner();
      dlg.open();

      // Set only after the cursor is fully walked; the finally block relies on it to tell
      // completion apart from a cancel return or an escaping exception.
      boolean checked = false;
      try
      {
        TableCursor<?> c = data.cursor();
        while (c.next())
        {
          // stop if canceled
          if (cancel.isCanceled) return;

          // Each cell holds a slot path as text, made into an ord and resolved against the
          // network's space.
          BNiagaraStation ns = (BNiagaraStation) BOrd.make(c.cell(slotPathCol).toString()).get(space);
          ns.lease(1);
          // The cast assumes every station carries the software mix-in.
          BSoftwareStationExt ext = (BSoftwareStationExt) ns.getMixIn(BSoftwareStationExt.TYPE);
          label.setText(lex.getText("SoftwareContainerTree.checking.dlgMessage", new Object[] { ext.getNiagaraStation().getDisplayName(null) }));

          // Disabled extensions get no row, so they are neither listed nor subscribed to.
          if (ext.getEnabled())
          {
            // The row subscribes to the extension in its constructor, so every row added here must
            // be cleaned up later, either in the finally block or through model.cleanup().
            StationStatusRow row = new StationStatusRow(ext, installable);
            rows.add(row);
          }
        }
        checked = true;
      }
      finally
      {
        dlg.close();
        // canceled or failed: drop the subscriptions of the rows made so far
        if (!checked)
          for (StationStatusRow row : rows) row.cleanup();
      }

      CommandBindings bindings = new CommandBindings();
      StationStatusModel model = new StationStatusModel(rows);
      // CommandSupport replaces the default enablement logic so it can look at the statuses of the
      // selected rows, not just whether a selection exists.
      bindings.setSupport(new CommandSupport(model));

      BTable table = new BCommandBoundTable(model, new CommandBindings.TableController(bindings));

      BuildJobCommand buildJob = new BuildJobCommand(view);
      // Enabled only while at least one row is selected; CommandSupport also turns it off when any
      // selected station is unoperational.
      bindings.addCommand(buildJob, BCommandEnablePolicy.anySelection);

      // Not added to the bindings, so its enablement never follows the selection.
      DialogCommand selectOod = new SelectOutOfDateCommand(view, model);
      DialogCommand snapshot = new SnapshotCommand(view, model, listener);
      bindings.addCommand(snapshot, BCommandEnablePolicy.anySelection);

      // pass table selections to CommandBindings to manage command enablement
      table.setSelection(new CommandBindings.TableSelection(bindings));
      // The renderer reads each row's status from the model to colour the status column.
      table.setCellRenderer(new StationStatusCellRenderer(model));

      BBrush bgcolor = Theme.scrollPane().getControlBackground();
      BScrollPane scrollpane = new BScrollPane(table);
      scrollpane.setViewportBackground(bgcolor);
      scrollpane.setBorderPolicy(BScrollBarPolicy.asNeeded);

      // Only a dialog result of OK, which BuildJobCommand produces, builds the query and
      // hyperlinks; cancel falls through to cleanup.
      if (BDialog.OK == BCommandDialog.open(view,
          installable.toString(),
          new BBorderPane(
              new BEdgePane(null, new BBox(550, 0), new BBox(0, 250), null,
                  new BBorderPane(
                      new BBorderPane(scrollpane, BBorder.inset, BInsets.DEFAULT), 10, 0, 4, 0)
              ), 4, 10, 4, 10),
          new DialogCommand[] { selectOod, snapshot, buildJob, DialogCommand.makeCancel(view) }))
      {
        // determine what rows selected
        int[] sel = table.getSelection().getRows();

        StringBuilder query = new StringBuilder("provisioningNiagara:NiagaraNetworkJobBuilder?");
        // With no rows selected the stations parameter is left out, and only the steps parameter
        // is sent.
        if (sel.length > 0)
        {
          BValueList stationIds = null;

          // The first selected name creates the list and later ones are appended, e.g. selected
          // rows 0 and 2 named a and c give the list [a, c], which is encoded as "stations=...;".
          for (int aSel : sel)
          {
            if (stationIds == null)
              stationIds = BValueList.make(BString.make(model.getRow(aSel).getStationName()));
            else
              stationIds = BValueList.add(stationIds, BString.make(model.getRow(aSel).getStationName()));
          }

          query.append("stations=").append(ViewQueryParameter.encode(stationIds)).append(';');
        }

        // The steps parameter is always present and holds a single install step built from the
        // installable's spec.
        query.append("steps=").append(ViewQueryParameter.encode(new BInstallBySpecStep(BInstallableSpec.make(installable))));

        // link to the job builder with the selected stations and install step
        BOrd ord = BOrd.make(prov.getNavOrd(), new ViewQuery(query.toString()));

        // Navigating the workbench to the network's nav ord with this view query opens the job
        // builder view prefilled with the stations and steps.
        BWbShell shell = BWbShell.getWbShell(view);
        shell.hyperlink(ord);
      }

      // Runs after the dialog closes with either result, and releases the subscription held by
      // every row.
      model.cleanup();
    }
  }

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");

  // special status values for table
  private static final int STATUS_NO_SNAPSHOT = -1;
  /**
   * Both are checked in getStatus before SoftwareTableRow.getStatus is consulted, with
   * unoperational taking precedence over a missing snapshot.
   */
  private static final int STATUS_UNOPERATIONAL = -2;

  // columns
  private static final int COL_STATION = 0;
  private static final int COL_DATE = 1;
  private static final int COL_VERSION = 2;
  private static final int COL_STATUS = 3;

  /**
   * Override the default CommandBindings.Support since
   * we need custom logic to disable SnapshotCommand if an
   * unoperational station is selected
   */
  private static class CommandSupport
      implements CommandBindings.Support
  {
    public CommandSupport(StationStatusModel model)
    {
      this.model = model;
    }

    /**
     * bindingBasedState comes from the command's enable policy; for snapshot and build-job the
     * selected rows are also scanned, and a single unoperational station disables the command,
     * while every other command simply takes the binding state.
     */
    public void setBoundCommandEnabled(Command command, boolean bindingBasedState)
    {
      // if bindingBasedState true, we have at least one station
      // selected
      if (bindingBasedState)
      {
        // disable snapshot/install if any selected station
        // is unoperational
        if ((command instanceof SnapshotCommand) ||
            (command instanceof BuildJobCommand))
        {
          // The selection is read through the model, so it refers to the table's current row order
          // after any sort.
          for (int r : model.getSelection().getRows())
          {
            if (model.getRow(r).getStatus() == STATUS_UNOPERATIONAL)
            {
              command.setEnabled(false);
              return;
            }
          }
        }
      }

      command.setEnabled(bindingBasedState);
    }

    private StationStatusModel model;
  }

  /**
   * Create installation job for selected stations
   */
  private static class BuildJobCommand
      extends DialogCommand
  {
    public BuildJobCommand(BWidget owner)
    {
      // The OK result code makes this command close the dialog as OK, which show() treats as the
      // request to build the job.
      super(owner, BDialog.OK, lex.getText("SoftwareContainerTree.stationStatus.buildJob"), null, null, null);
    }
  }

  /**
   * Cancels operation
   */
  private static class Cancel
      extends DialogCommand
  {
    public Cancel(BWidget owner)
    {
      // The CANCEL result code closes the busy dialog, and doInvoke also sets the flag that the
      // station loop in show() polls.
      super(owner, BDialog.CANCEL, UiLexicon.bajaui().getText("dialog.cancel"), null, null, null);
    }

    public CommandArtifact doInvoke()
    {
      isCanceled = true;
      return null;
    }

    public boolean isCanceled = false;
  }

  /**
   * A single row in the station status table. Subscribes
   * to BSoftwareStationExt for property changes; handled by
   * updating the table if changes are heard
   */
  private static class StationStatusRow extends Subscriber
      implements SortableTableUtil.SortableRow
  {
    /**
     * A snapshot is copied only when the extension records a last update; otherwise the field
     * stays null and the row reports no snapshot, no current part and version "none".
     */
    public StationStatusRow(BSoftwareStationExt softwareExt, BInstallable installable)
    {
      this.softwareExt = softwareExt;
      this.installable = installable;
      // Integer.MAX_VALUE as depth subscribes to the extension and everything beneath it, so a
      // change anywhere under it triggers event().
      subscribe(softwareExt, Integer.MAX_VALUE);
      if (!softwareExt.getLastUpdate().isNull())
        this.snapshot = softwareExt.getPlatformSnapshot();
    }

    public void cleanup()
    {
      unsubscribeAll();
    }

    /**
     * Callback for receiving updates from BSoftwareStationExt
     */
    public void event(BComponentEvent event)
    {
      // The model is null until StationStatusModel's constructor sets it, so events arriving
      // before then are ignored.
      if (model != null)
        model.updateTable();
    }

    /**
     * Name of the station
     */
    public String getStationName()
    {
      return getStation().getStationName();
    }

    /**
     * Display name of station
     */
    public String getStationDisplayName()
    {
      return getStation().getDisplayName(null);
    }

    /**
     * Reference to associated station
     */
    public BNiagaraStation getStation()
    {
      return softwareExt.getNiagaraStation();
    }

    /**
     * Software mix-in of the station
     */
    public BSoftwareStationExt getExtension()
    {
      return softwareExt;
    }

    /**
     * String representation of station software part
     */
    public String getCurrentVersion()
    {
      BPart currentPart = getCurrentPart();

      // A null part means either no snapshot or a snapshot lacking the installable's part; both
      // show the lexicon's "none" text.
      return (currentPart == null) ?
          lex.getText("SoftwareContainerTree.stationStatus.none") : currentPart.getVersion().toString();
    }

    /**
     * String comment for station
     */
    public String getComment()
    {
      int status = getStatus();

      // Unoperational comments include the extension's own status in the message; other
      // non-negative statuses are mapped to text by SoftwareTableRow.
      if (status == STATUS_UNOPERATIONAL)
        return lex.getText("SoftwareContainerTree.stationStatus.unoperational",
            new Object[] { getExtension().getStatus() });
      else if (status == STATUS_NO_SNAPSHOT)
        return lex.getText("SoftwareContainerTree.stationStatus.unknown");

      return SoftwareTableRow.statusToComment(status);
    }

    /**
     * Row unique identifier
     */
    public Object getRowId()
    {
      return getStationName();
    }

    /**
     * Compare row to another row for a particular column
     */
    public int compareToRowForColumn(SortableTableUtil.SortableRow sRow, int columnId)
    {
      // The cast assumes the table only compares rows of this type.
      StationStatusRow row = (StationStatusRow) sRow;

      switch (columnId)
      {
        case COL_STATION:
          // Station names are compared in lower case so sorting ignores case.
          return TextUtil.toLowerCase(getStationDisplayName()).compareTo(TextUtil.toLowerCase(row.getStationDisplayName()));
        case COL_DATE:
          return getExtension().getLastUpdate().compareTo(row.getExtension().getLastUpdate());
        case COL_VERSION:
          // Rows without a current part sort before rows with one, e.g. a station with no part
          // against one at some version gives -1; two rows without parts compare equal.
          if (getCurrentPart() == null)
            if (row.getCurrentPart() == null)
              return 0;
            else
              return -1;
          else if (row.getCurrentPart() == null)
            return 1;
          else
            return getCurrentPart().getVersion().compareTo(row.getCurrentPart().getVersion());
        case COL_STATUS:
          return compareComment(row);
      }

      // Any column index outside the four defined columns throws.
      throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Current status of target station
     */
    public int getStatus()
    {
      // The order of checks sets precedence: unoperational wins even when a snapshot exists, and a
      // missing last update comes before any version comparison.
      if (getExtension().isUnoperational())
        return STATUS_UNOPERATIONAL;
      else if (getExtension().getLastUpdate().isNull())
        return STATUS_NO_SNAPSHOT;

      return SoftwareTableRow.getStatus(installable, getCurrentPart());
    }

    /**
     * Take a snapshot of the platform.
     */
    public void updateSnapshot()
        throws Exception
    {
      // The snapshot action is invoked synchronously, so this blocks the calling thread (the
      // snapshot worker thread) until the station answers; the snapshot is then re-read so later
      // status checks see it.
      softwareExt.invokeSync(BSoftwareStationExt.takeSnapshotWithNotify, null, null);
      snapshot = getExtension().getPlatformSnapshot();

      if (model != null)
        model.updateTable();
    }

    /**
     * Get part for target software installable
     */
    public BPart getCurrentPart()
    {
      // The snapshot is searched for the part belonging to the installable this row was built for.
      return (snapshot == null) ? null : snapshot.getPart(installable.getPart());
    }

    /**
     * Compare the current status to another row
     */
    public int compareComment(StationStatusRow row)
    {
      // Rows are ordered first by the rank SoftwareTableRow assigns to each status, and only rows
      // of equal rank fall back to a case-insensitive comparison of their comment text.
      int statusRank1 = SoftwareTableRow.getStatusRank(getStatus());
      int statusRank2 = SoftwareTableRow.getStatusRank(row.getStatus());

      if (statusRank1 < statusRank2) return -1;
      else if (statusRank1 > statusRank2) return 1;

      return TextUtil.toLowerCase(getComment()).compareTo(TextUtil.toLowerCase(row.getComment()));
    }

    /**
     * Called by the model's constructor; until then event() and updateSnapshot() skip the table
     * refresh.
     */
    public void setModel(TableModel value) { model = value; }

    private BSoftwareStationExt softwareExt;
    private BInstallable installable;
    private TableModel model=null;
    private BDaemonPlatform snapshot = null;
  }

  /**
   * Table renderer
   */
  private static class StationStatusCellRenderer
      extends TableCellRenderer
  {
    public StationStatusCellRenderer(StationStatusModel model)
    {
      this.model = model;
    }

    /**
     * Only the status column is coloured: no-snapshot and not-installed in blue, unoperational and
     * problem statuses in red; every other case uses the default foreground.
     */
    public BBrush getForeground(Cell cell)
    {
      int status = model.getStatusAt(cell.row);
      BBrush retVal;

      if (cell.column == COL_STATUS)
        switch (status)
        {
          case STATUS_NO_SNAPSHOT:
          case SoftwareTableModel.STATUS_NOT_INSTALLED:
            retVal = BColor.blue.toBrush();
            break;
          case STATUS_UNOPERATIONAL:
          case SoftwareTableModel.STATUS_EARLIER:
          case SoftwareTableModel.STATUS_DIFFERENT:
          case SoftwareTableModel.STATUS_BAD_INSTALLABLE:
          case SoftwareTableModel.STATUS_BAD_TARGET:
          case SoftwareTableModel.STATUS_BOTH_BAD:
            retVal = BColor.red.toBrush();
            break;
          default:
            retVal = super.getForeground(cell);
        }
      else
        retVal = super.getForeground(cell);

      return retVal;
    }

    /**
     * When selected, problem statuses stay red, but no-snapshot and not-installed fall back to the
     * default selection foreground rather than blue.
     */
    public BBrush getSelectionForeground(Cell cell)
    {
      int status = model.getStatusAt(cell.row);
      BBrush retVal;

      if (cell.column == COL_STATUS)
        switch (status)
        {
          case STATUS_UNOPERATIONAL:
          case SoftwareTableModel.STATUS_EARLIER:
          case SoftwareTableModel.STATUS_DIFFERENT:
          case SoftwareTableModel.STATUS_BAD_INSTALLABLE:
          case SoftwareTableModel.STATUS_BAD_TARGET:
          case SoftwareTableModel.STATUS_BOTH_BAD:
            retVal = BColor.red.toBrush();
            break;
          default:
            retVal = super.getSelectionForeground(cell);
        }
      else
        retVal = super.getSelectionForeground(cell);

      return retVal;
    }

    public double getPreferredCellWidth(Cell cell)
    {
      String s = getCellText(cell);
      // Twelve units of padding are added to the text width so the column fits the string with
      // margins.
      return Theme.table().getCellFont().width(s) + 12;
    }

    public void paintCell(Graphics g, Cell cell)
    {
      paintCellBackground(g, cell);

      // Left alignment keeps a two-unit inset from the cell edge.
      double x = 2;
      String s = getCellText(cell);

      BFont font = Theme.table().getCellFont();
      // 1 = center, 2 = right; anything else stays left aligned
      switch (model.getColumnAlignment(cell.column).getOrdinal())
      {
        case 1:
          // Centering example: a 100-wide cell with 40-wide text starts at x = 30.
          x = (cell.width - font.width(s)) / 2;
          break;
        case 2:
          // Right alignment leaves a two-unit margin, e.g. a 100-wide cell with 40-wide text
          // starts at x = 58.
          x = cell.width - 2 - font.width(s);
          break;
        default:
          break;
      }

      g.setBrush(cell.selected ? getSelectionForeground(cell) : getForeground(cell));
      g.setFont(font);
      // The baseline sits at the font ascent plus two, which places the text near the top of the
      // cell.
      g.drawString(s, x, font.getAscent() + 2);
    }

    private StationStatusModel model;
  }

  /**
   * Model for the station status table
   */
  private static class StationStatusModel
      extends TableModel
      implements SortableTableUtil.Model
  {
    public StationStatusModel(List<StationStatusRow> rows)
    {
      // The model keeps the caller's list until the first sort replaces it with a sorted copy.
      this.rows = rows;

      // set back-pointer to model (used for updates)
      for (StationStatusRow row : rows)
        row.setModel(this);

      // The first sort uses the original-order comparator and runs before the model is placed in a
      // table, so getTable() is null and no repaint or deselect happens.
      sortValues(new SortableTableUtil.OriginalOrderComparator(this));
    }

    public void cleanup()
    {
      for (StationStatusRow row : rows)
        row.cleanup();
    }

    public int getRowCount()
    {
      return rows.size();
    }

    public int getColumnCount()
    {
      return 4;
    }

    public String getColumnName(int col)
    {
      switch (col)
      {
        case COL_STATION:
          return lex.getText("SoftwareContainerTree.stationStatus.station");
        case COL_DATE:
          return lex.getText("SoftwareContainerTree.stationStatus.date");
        case COL_VERSION:
          return lex.getText("SoftwareContainerTree.stationStatus.version");
        case COL_STATUS:
          return lex.getText("SoftwareContainerTree.stationStatus.status");
      }

      throw new ArrayIndexOutOfBoundsException();
    }

    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
        case COL_STATION:
          return getRow(row).getStationDisplayName();
        case COL_DATE:
          return getRow(row).getExtension().getLastUpdate();
        case COL_VERSION:
          return getRow(row).getCurrentVersion();
        case COL_STATUS:
          return getRow(row).getComment();
      }

      throw new ArrayIndexOutOfBoundsException();
    }

    public int getStatusAt(int row)
    {
      return getRow(row).getStatus();
    }

    public SortableTableUtil.SortableRow getSortableRow(int row)
    {
      return getRow(row);
    }

    public StationStatusRow getRow(int row)
    {
      return rows.get(row);
    }

    //////////////////////////////////////////////////////////////////
    // Sorting
    //////////////////////////////////////////////////////////////////

    /**
     * @return true for all columns.
     */
    public boolean isColumnSortable(int col)
    {
      return true;
    }

    /**
     * @see com.tridium.platform.ui.util.SortableTableUtil.Model#sortByColumn
     */
    public void sortByColumn(int col, boolean ascending)
    {
      // Re-sorting is skipped when the same column and direction are requested again and no sort
      // is pending.
      if (!needsSort && col == sortColumn && ascending == sortAscending)
        return;

      sortColumn = col;
      sortAscending = ascending;

      sortValues(null);
    }

    /**
     * Sort the table synchronously using the optional override comparator.
     */
    protected void sortValues(Comparator<SortableTableUtil.SortableRow> override)
    {
      needsSort = false;

      // Sorting a fresh copy leaves the list handed to the constructor in its original order.
      rows = new ArrayList<>(rows);
      rows.sort(new SortableTableUtil.RowComparator(this, override));

      // Table may not be set, if model is not installed into table yet
      if (getTable() != null)
      {
        // Clear the selection because the rows
        // have been moved around to a new location
        getTable().getSelection().deselectAll();

        updateTable(true);
      }
    }

    /**
     * @see com.tridium.platform.ui.util.SortableTableUtil.Model#isSortAscending
     */
    public boolean isSortAscending() { return sortAscending; }

    /**
     * @see com.tridium.platform.ui.util.SortableTableUtil.Model#getSortColumn
     */
    public int getSortColumn() { return sortColumn; }

    /**
     * Tables start sorted by status, ascending.
     */
    private int sortColumn = COL_STATUS;
    private boolean sortAscending = true;
    private boolean needsSort = false;
    private List<StationStatusRow> rows;
  }

  /**
   * Select all out of date rows
   */
  private static class SelectOutOfDateCommand
      extends DialogCommand

  {
    public SelectOutOfDateCommand(BWidget owner, StationStatusModel model)
    {
      // The -1 result code is neither OK nor CANCEL, so this command does not produce the dialog
      // result that show() acts on.
      super(owner, -1, lex.getText("SoftwareContainerTree.stationStatus.selectOod"), null, null, null);
      this.model = model;
    }

    public CommandArtifact doInvoke()
        throws Exception
    {
      // The selection is cleared first, so only rows whose status is earlier or different end up
      // selected.
      model.getSelection().deselectAll();
      for (int i=0;i<model.getRowCount();i++)
        if ((model.getStatusAt(i) == SoftwareTableModel.STATUS_EARLIER) ||
            (model.getStatusAt(i) == SoftwareTableModel.STATUS_DIFFERENT))
          model.getSelection().select(i);

      return null;
    }

    public StationStatusModel model;
  }

  /**
   * Take a snapshot of the selected stations.
   */
  private static class SnapshotCommand
      extends DialogCommand
      implements Runnable
  {
    public SnapshotCommand(BWidget owner, StationStatusModel model, DaemonSessionTaskListener listener)
    {
      super(owner, -1, lex.getText("SoftwareContainerTree.stationStatus.snapshot"), null, null, null);
      this.model = model;
      this.listener = listener;
    }

    public CommandArtifact doInvoke()
        throws Exception
    {
      // Run in a separate thread so that we don't block the UI.
      new Thread(this).start();
      return null;
    }

    public void run()
    {
      // Disabled while the run lasts and re-enabled in the outer finally, even when a snapshot
      // throws.
      setEnabled(false);
      try
      {
        // The selection is captured once at the start; changing it later does not affect this run.
        int[] rows = model.getSelection().getRows();
        DaemonSessionTask task = new DaemonSessionTask(lex, "SoftwareContainerTree.stationStatus.snapshot.taskTitle", "");
        listener.taskStarted(task);
        try
        {
          for (int row : rows)
          {
            task.setMessage(lex.getText("SoftwareContainerTree.stationStatus.snapshot.taskMessage",
                    new Object[] { model.getRow(row).getStationDisplayName() }));
            listener.taskUpdated(task);
            // Rows are snapshotted one at a time in selection order; an exception stops the
            // remaining rows, and CommandUtil.error reports it after the task is marked finished.
            model.getRow(row).updateSnapshot();
          }
          // One last refresh after all rows, in addition to the refresh each row's updateSnapshot
          // already triggers.
          model.updateTable();
        }
        finally
        {
          // The listener is always told the task finished, so its progress display closes even on
          // failure.
          listener.taskFinished(task);
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      finally
      {
        setEnabled(true);
      }
    }

    public StationStatusModel model;
    public DaemonSessionTaskListener listener;
  }
}
