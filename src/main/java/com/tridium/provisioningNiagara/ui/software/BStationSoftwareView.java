/*
 * Shows a remote station's software parts in a table, lets the user plan installs, upgrades,
 * reinstalls, downgrades and uninstalls, and submits the plan as one batch job. doLoadValue either
 * starts a Loader thread at once or waits for the software container's loaded property through
 * handleComponentEvent. The Loader then reads free space, takes a snapshot and fills the
 * SoftwareTableModel. Table events reach doHandleTableModified and doHandleSelectionModified
 * through two actions; these swap the commands on the left and right buttons, toggle commit and
 * upgrade-out-of-date, and refresh three space labels. CommitCommand turns the model's scenario
 * into job steps, and the filter is persisted in options keyed by the view's type.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.part.BModulePart;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platDaemon.ui.softwaremanager.BPartDetailsPane;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.AsyncGroup;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.software.BInstallBySpecStep;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.provisioningNiagara.software.BUninstallModuleStep;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.file.FilePath;
import javax.baja.gx.BBrush;
import javax.baja.gx.BInsets;
import javax.baja.gx.Insets;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Graphical view of a remote station's software components 
 * installed and available for install with option to install and uninstall
 */
public class BStationSoftwareView extends BWbComponentView
{
  /**
   * Invoking this action runs doHandleTableModified through the framework's action dispatch. The
   * table's tableModified event is linked to it in the constructor.
   */
  public void handleTableModified() { invoke(handleTableModified, null, null); }
  public static final Action handleTableModified = newAction(0, null);

  /**
   * Invoking this action runs doHandleSelectionModified. It is linked to the table's
   * selectionModified event and is also called directly at the end of doHandleTableModified.
   */
  public void handleSelectionModified() { invoke(handleSelectionModified, null, null); }
  public static final Action handleSelectionModified = newAction(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSoftwareView.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private SoftwareTableModel tableModel;
  /**
   * Progress reporter for the long daemon calls. It is shared by the Loader, the table model's
   * init and the popup's installable lookups.
   */
  private DaemonSessionTaskListener taskListener; 
  
  /**
   * Holds whichever install-side command (install, upgrade, reinstall, downgrade or one of their
   * cancels) currently applies to the selection, as chosen by setLeftButtonCommand.
   */
  private BButton leftButton; 
  /**
   * Holds either uninstall or cancel-uninstall, as chosen by setRightButtonCommand.
   */
  private BButton rightButton;

  private BLabel currentSpaceLabel;
  private BLabel spaceDeltaLabel;
  private BLabel afterSpaceLabel;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BStationSoftwareView()
  {
    // Turned off so the view only gets events from the components it registers itself: the
    // software container, the station ext and the station proxy.
    autoRegisterForComponentEvents = false;
    taskListener = new DaemonSessionTaskHandler(this);
    
    // Upper pane with the space labels
    BGridPane spacePane = new BGridPane(7);

    // This test isn't translatable because it's just to take the size
    String test = "88888888";
    // Formatting a large sample number gives the width of the widest free-space value expected.
    // The width is measured once here so the value columns keep a fixed size when their text later
    // changes.
    BLabel spaceLabel = new BLabel(DaemonFileUtil.kbFormat.format(Long.parseLong(test)));
    spaceLabel.computePreferredSize();
    test = "88888";
    // A shorter sample sizes the column for the space delta, which is expected to be smaller than
    // the totals.
    BLabel littleLabel = new BLabel(DaemonFileUtil.kbFormat.format(Long.parseLong(test)));
    littleLabel.computePreferredSize();
    // This first grid row holds only spacers. The wide boxes land in columns 3 and 7 and the
    // narrow one in column 5, the columns that the current, delta and after values take on the
    // next row, where editFilter fills column 1 and each label/value pair fills two cells.
    spacePane.add(null, new BNullWidget());
    spacePane.add(null,  new BNullWidget());
    // The extra 5 pixels leave a gap between a formatted value and the next label.
    spacePane.add(null, new BBox((int) spaceLabel.getPreferredWidth() + 5, 0));
    spacePane.add(null,  new BNullWidget());
    spacePane.add(null, new BBox((int) littleLabel.getPreferredWidth() + 5, 0));
    spacePane.add(null,  new BNullWidget());
    spacePane.add(null, new BBox((int) spaceLabel.getPreferredWidth() + 5, 0));
    spacePane.setHalign(BHalign.left);

    BAbstractButton button;
    // The filter button fills column 1 of the second row, ahead of the three label/value pairs.
    spacePane.add("editFilter", button = new BButton(new EditFilterCommand(), false, true));
    button.setButtonStyle(BButtonStyle.toolBar);

    LabelUtil.addLabelWidgetPair(spacePane,
    LexiconText.make(TYPE, "StationSoftwareView.currentSpaceLabel"), 
         currentSpaceLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(spacePane,
        LexiconText.make(TYPE, "StationSoftwareView.spaceDeltaLabel"), 
        spaceDeltaLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(spacePane,
        LexiconText.make(TYPE, "StationSoftwareView.afterSpaceLabel"), 
        afterSpaceLabel = new BLabel());
        
    // Upper pane 
    BGridPane topPane = new BGridPane(1);
    topPane.setHalign(BHalign.left);
    
    topPane.add(null, new BBorderPane(spacePane, 0, 0, 4, 0));

    // The table widget.
    BTable table = new BTable(tableModel = new SoftwareTableModel());
    // The saved filter is applied before any rows exist, so the first table fill is already
    // filtered.
    tableModel.setFilter(loadFilter());
    table.setCellRenderer(new SoftwareCellRenderer()); 
    table.setController(new SoftwareTableController());
    // All commands are added to this one AsyncGroup.
    AsyncGroup commandGroup = new AsyncGroup ();
    
    // Some of the commands here are anonymous sub-classes
    // while others are private classes within this file
    cancelInstallCommand =  (CancelInstallCommand.makeCancelInstall(this, tableModel));
    commandGroup.add(cancelInstallCommand);
    cancelUninstallCommand = new CancelUninstallCommand(this, tableModel);
    commandGroup.add(cancelUninstallCommand);
    cancelUpgradeCommand = CancelInstallCommand.makeCancelUpgrade(this, tableModel);
    commandGroup.add(cancelUpgradeCommand);
    cancelReinstallCommand = CancelInstallCommand.makeCancelReinstall(this, tableModel);
    commandGroup.add(cancelReinstallCommand);
    cancelDowngradeCommand = CancelInstallCommand.makeCancelDowngrade(this, tableModel);
    commandGroup.add(cancelDowngradeCommand);
    
    commitCommand = new CommitCommand();
    commandGroup.add(commitCommand);
    installCommand = InstallCommand.makeInstall(this, tableModel);
    commandGroup.add(installCommand);
    resetCommand = new ResetCommand(this, tableModel);
    commandGroup.add(resetCommand);

    uninstallCommand = new UninstallCommand(this, tableModel);
    commandGroup.add(uninstallCommand);
    upgradeCommand = InstallCommand.makeUpgrade(this, tableModel);
    commandGroup.add(upgradeCommand);
    reinstallCommand = InstallCommand.makeReinstall(this, tableModel);
    commandGroup.add(reinstallCommand);
    downgradeCommand = InstallCommand.makeDowngrade(this, tableModel);
    commandGroup.add(downgradeCommand);
    upgradeOODCommand = new UpgradeOutOfDateCommand(this,tableModel);
    commandGroup.add(upgradeOODCommand);
    
    // Initial button states aren't valid states
    resetCommand.setEnabled(false);
    // Reinstall, upgrade, downgrade and the cancels are not disabled here. The first selection
    // event sets every left and right command through setLeftButtonCommand and
    // setRightButtonCommand.
    installCommand.setEnabled(false);
    uninstallCommand.setEnabled(false);
    commitCommand.setEnabled(false);
    upgradeOODCommand.setEnabled(false);
    // Only one command in each array is ever enabled at a time; the button setters disable every
    // other member.
    leftButtonCommands =  new Command[] {installCommand, reinstallCommand, upgradeCommand, downgradeCommand,
        cancelInstallCommand, cancelUpgradeCommand, cancelReinstallCommand, cancelDowngradeCommand};
    rightButtonCommands = new Command[] {uninstallCommand, cancelUninstallCommand};

    // Routing table events through actions runs the handlers by action invocation rather than
    // directly from the table's event code.
    linkTo(table, BTable.selectionModified, handleSelectionModified);
    linkTo(table, BTable.tableModified, handleTableModified);

    // Lower pane with the buttons
    Insets buttonInsets = new Insets(4, 3, 4, 3);
    BFlowPane buttonPane = new BFlowPane(BHalign.center);
    // Button order is upgrade-out-of-date, spacer, left, right, reset, commit. Left and right
    // start with install and uninstall and are swapped later.
    buttonPane.add("upgradeOOD", button = new BButton(upgradeOODCommand, true, false));
    button.setPadding(BInsets.make(buttonInsets));
    buttonPane.add("spacer1", new BBox(3, 0));
    buttonPane.add("leftButton", leftButton = new BButton(installCommand, true, false));
    leftButton.setPadding(BInsets.make(buttonInsets));
    buttonPane.add("rightButton", rightButton = new BButton(uninstallCommand, true, false));
    rightButton.setPadding(BInsets.make(buttonInsets));
    buttonPane.add("resetButton", button = new BButton(resetCommand, true, false));
    button.setPadding(BInsets.make(buttonInsets));
    buttonPane.add("commitButton", button = new BButton(commitCommand, true, false));
    button.setPadding(BInsets.make(buttonInsets));
    
    // The whole table layout is kept in loadedContent, because setContent may later replace it
    // with a fault or loading label and the Loader puts it back.
    loadedContent = new BEdgePane(new BBorderPane(topPane, 0, 0, 0, 4),
        new BBorderPane(buttonPane, 4, 0, 4, 0), null, null,
        new BBorderPane(new BBorderPane(table, BBorder.inset, BInsets.DEFAULT), 0, 4, 0, 0));
    setContent(loadedContent);
    
  }
  
  /**
   * Extended view, loading the station components table
   */
  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception 
  {
    // The loaded value must be a BSoftwareStationExt; any other value fails this cast. Leasing it
    // keeps its status and properties current while they are read.
    BSoftwareStationExt stationExt = (BSoftwareStationExt)value;
    stationExt.lease();

    // If the station is faulted, don't even bother trying
    if (stationExt.getStatus().isFault())
    {
      // A faulted station shows only the fault text. No Loader runs and no events are registered,
      // so the table stays hidden.
      setContent(
          new BLabel(
              getLexicon().getText("StationSoftwareView.fault", new Object[] {stationExt.getFaultCause()})));
      return;
    }

    // If we don't already have the software container loaded set up a listener to change the view
    BProvisioningNiagaraNetworkExt prov = 
      (BProvisioningNiagaraNetworkExt)BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(stationExt);
    prov.lease();
    BSoftwareContainer container = prov.getSoftware();
    container.lease();
    // If the container is loaded, tables are filled now. Otherwise a loading label is shown and
    // container events at depth 1 are awaited; handleComponentEvent starts the Loader when the
    // loaded slot changes.
    if(container.getLoaded()) 
    {
      // Already loaded, start the loader to load the tables
      new Loader(stationExt).start();
    }
    else
    {
      setContent(new BLabel(getLexicon().getText("StationSoftwareView.loading")));
      registerForComponentEvents(container, 1);
    }

  }

  /**
   * Events arrive from every component the view registered (container, station ext, proxy). Only a
   * change of the container's loaded property starts a Loader, and each such change starts a new
   * one.
   */
  public void handleComponentEvent(BComponentEvent evt)
  {
    if(evt.getSourceComponent() instanceof BSoftwareContainer 
        && evt.getId() == BComponentEvent.PROPERTY_CHANGED && evt.getSlot() == BSoftwareContainer.loaded)
    {
      // The software container just loaded, now load the tables
      new Loader((BSoftwareStationExt)getCurrentValue()).start();
    }
  }

////////////////////////////////////////////////////////////////
// Thread for loading station
////////////////////////////////////////////////////////////////
    
  /**
   * Loading thread.  Handles sending the task messages while
   * the station's software is loaded.
   */
  private class Loader extends Thread
  {
    /** Station to load. */
    private BSoftwareStationExt stationExt;

    /**
     * The station ext is captured when the thread is made, not read again from the view while it
     * runs.
     */
    public Loader(BSoftwareStationExt stationExt) { this.stationExt = stationExt; }

    /** Reads the free space, takes the snapshot and rebuilds the table. */
    public void run()
    {
      // The thread runs off the UI thread. Any failure in reading space, taking the snapshot or
      // filling the table is printed and shown as an error dialog on this view.
      try
      {
        // The Niagara station is leased before its BStationProxy mixin is fetched, so the proxy's
        // data is current.
        stationExt.getNiagaraStation().lease();
        BStationProxy proxy = (BStationProxy)stationExt.getNiagaraStation().getMixIn(BStationProxy.TYPE);
        
        // One task covers both the free-space read and the snapshot. Its message is updated
        // between them, and the finally block reports it finished even if either step throws.
        DaemonSessionTask task = new DaemonSessionTask(getLexicon(), "StationSoftwareView.loading.title", "StationSoftwareView.freeSpace.message");
        taskListener.taskStarted(task);
        try
        {
          // The stored free space is used as kilobytes by doHandleTableModified, which subtracts
          // the planned change from it.
          currentFreeSpace = proxy.getFilesystemAttributes(new FilePath("!")).getFreeSpace();
          currentSpaceLabel.setText(DaemonFileUtil.kbFormat.format(currentFreeSpace));
          // Until changes are planned the delta is zero and the after value equals the current
          // one.
          spaceDeltaLabel.setText(DaemonFileUtil.kbFormat.format(0L));
          afterSpaceLabel.setText(DaemonFileUtil.kbFormat.format(currentFreeSpace));

          // If a fault or loading label replaced the table, the loaded layout is restored here.
          if (loadedContent.getParent() == null)
            setContent(loadedContent);
          
          // listen to the station ext
          registerForComponentEvents(stationExt, Integer.MAX_VALUE);

          // take the snapshot
          task.setMessage(getLexicon().getText("StationSoftwareView.updateSnapshot.message"));
          // The snapshot step may take a while, so the listener is told the message changed before
          // it starts.
          taskListener.taskUpdated(task);

          BComponentSpace space = (BComponentSpace)stationExt.getSpace();
          // invokeSync waits for the snapshot action to finish. space.sync() then pulls the
          // resulting changes into the local proxies before the model reads them.
          stationExt.invokeSync(BSoftwareStationExt.takeSnapshotWithNotify, null, null);
          space.sync();
        }
        finally
        {
          taskListener.taskFinished(task);
        }
        
        // now rebuild tables as function of snapshot 
        tableModel.init(stationExt, taskListener, true);
        
        // listen to the station proxy
        registerForComponentEvents(proxy, Integer.MAX_VALUE);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        BDialog.error(BStationSoftwareView.this, e);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Table Model and Control Classes
////////////////////////////////////////////////////////////////
    
  /**
   * Table controller handles double-clicks and popups.
   */
  private class SoftwareTableController extends TableController
  {
    /**
     * Popup triggers and plain single clicks go to the default controller. Clicks in the first 14
     * pixels of column 0 (the checkbox) do nothing, and a double click opens the details dialog
     * for that row.
     */
    protected void cellPressed(BMouseEvent event, int row, int col)
    {
      if (event.isPopupTrigger())
      {
        super.cellPressed(event, row, col);
      }
      else
      {
        if (col == 0 && event.getX() <= 14)   // checkbox
        {
          // clicks on the checkbox area are ignored
        }
        else if (event.getClickCount() > 1)   // doubleClick
        {
          DetailCommand detailCommand = new DetailCommand(row);
          detailCommand.invoke(); 
        }
        else
        {
          super.cellPressed(event, row, col);
        }
      }
    }

    /**
     * The menu is rebuilt on each popup: details first, then version choices or the left command,
     * then the right command, upgrade-out-of-date, commit and reset. The menu items reuse the
     * button commands, so they share their enabled state.
     */
    protected void cellPopup(BMouseEvent event, int row, int col)
    {
      BMenu menu = new BMenu();

      menu.add(null,  new BActionMenuItem(new DetailCommand(row)), null);
      
      // For a single row without a pending change, offer each available version.
      if (tableModel.getSelection().getRowCount() == 1 &&
        (tableModel.getInstallStatusAt(row) == BPartInstallStatus.noChange 
        || tableModel.getInstallStatusAt(row) == BPartInstallStatus.notFound))
      {
        try
        {
          // Every installable version found for this row's module name gets its own menu item. A
          // failed lookup is printed, and the menu still opens without version items.
          for (BInstallable inst : tableModel.getInstallableRegistry().getInstallables(
                BDependency.forModule(tableModel.getNameAt(row)), taskListener))
          {
            menu.add(null,  new BActionMenuItem(new InstallVersionCommand(tableModel, inst)), null);
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        // otherwise offer the left button's command
        menu.add(null,  new BActionMenuItem(leftButton.getCommand()), null);
      }
      // Whatever command the right button holds at this moment is offered, uninstall or
      // cancel-uninstall.
      menu.add(null,  new BActionMenuItem(rightButton.getCommand()), null);
      menu.add(null,  new BSeparator());
      menu.add(null,  new BActionMenuItem(upgradeOODCommand), null);
      menu.add(null,  new BSeparator());
      menu.add(null,  new BActionMenuItem(commitCommand), null);
      menu.add(null,  new BActionMenuItem(resetCommand), null);
      menu.open(tableModel.getTable(), event.getX(), event.getY());
    }
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////
    
  /**
   * Details command uses a dialog to show a detailed
   * view of the install option for a part.
   */
  private class DetailCommand extends Command
  {
    /**
     * The row index is fixed when the command is built. The dialog shows whatever the model holds
     * at that index when it is invoked.
     */
    public DetailCommand(int pRow)
    {
      super(BStationSoftwareView.this, TYPE.getModule(), "StationSoftwareView.command.details");
      row = pRow;
    }
     
    public CommandArtifact doInvoke()
    {
      try
      {
        BPartDetailsPane detail = new BPartDetailsPane();
        // Current part, installable part, type and both dependency directions are taken from the
        // model for the same row.
        detail.loadValue(
          tableModel.getCurrentPartAt(row),
          tableModel.getInstallablePartAt(row),
          tableModel.getTypeAt(row),
          tableModel.getForwardDependenciesAt(row),
          tableModel.getDependentPartsAt(row));
        
        BBrush bgcolor = Theme.scrollPane().getControlBackground();
        BScrollPane scrollpane = new BScrollPane(new BBorderPane(detail, 10, 10, 5, 10));
        scrollpane.setViewportBackground(bgcolor);
        scrollpane.setBorderPolicy(BScrollBarPolicy.asNeeded);
          
        BConstrainedPane dlgContent = new BConstrainedPane(scrollpane);
        // The dialog is given a fixed 500 by 350 size; the scroll pane shows scroll bars when the
        // details are larger.
        dlgContent.setFixedSize(500, 350);
        BDialog.message(BStationSoftwareView.this,
            BStationSoftwareView.this.getLexicon().getText("StationSoftwareView.command.details.dlgTitle"),  dlgContent);
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }
    
    private int row;
  }
  
  /**
   * Filter command uses a dialog to edit the filter options.
   */
  private class EditFilterCommand extends Command
  {
    public EditFilterCommand()
    {
      super(BStationSoftwareView.this, TYPE.getModule(), "StationSoftwareView.command.editFilter");
    }
      
    public CommandArtifact doInvoke()
    {
      try
      {
        // A null result from the filter dialog leaves the current filter and the saved options as
        // they were.
        BStationSoftwareFilter filter = BStationSoftwareFilter.getFilter(BStationSoftwareView.this, tableModel.getFilter());
        if (filter != null)
        {
          tableModel.setFilter(filter);
          // The filter is persisted only after the model accepts it, so the next view opened
          // starts from it.
          saveFilter(filter);
        }
      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
      return null;
    }
  }

  /**
   * Install/Update/Upgrade command.  Submits a job that performs the
   * planned installs and uninstalls.
   */
  private class CommitCommand extends AsyncCommand
  {
    public CommitCommand()
    {
      super(BStationSoftwareView.this, TYPE.getModule(), "StationSoftwareView.command.installNow");
    }
    
    /**
     * Steps are added in order: every installable in the scenario first, then every module to
     * uninstall. The job is named after the station, submitted through the batch job service found
     * from the current value, and opened in the shell when one is found.
     */
    public void doInvokeAsync()
    {
      try
      {
        BSoftwareStationExt stationExt = (BSoftwareStationExt)BStationSoftwareView.this.getCurrentValue();
  
        BNiagaraNetworkJob job = new BNiagaraNetworkJob(stationExt.getNiagaraStation().getStationName());
        for (BInstallable aToInstall : tableModel.getScenario().getToInstall())
          job.addStep(new BInstallBySpecStep(BInstallableSpec.make(aToInstall)));
        for (String aToUninstall : tableModel.getScenario().getModulesToUninstall())
          job.addStep(new BUninstallModuleStep(aToUninstall));
  
        BBatchJobService batch = 
          (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(BStationSoftwareView.this.getCurrentValue());
        // The job instance returned by the service is used for the hyperlink, not the one built
        // above.
        job = (BNiagaraNetworkJob)batch.submitJob(job, null);
        BWbShell shell = BWbShell.getWbShell(BStationSoftwareView.this);
        if (shell != null)
          shell.hyperlink(job.getNavOrd());

      }
      catch(Throwable t)
      {
        CommandUtil.error(this, t);
      }
    }
  }
  /**
   * One cancel command per pending action kind. All sit on the left button except
   * cancel-uninstall, which sits on the right.
   */
  private AsyncCommand cancelInstallCommand;
  private AsyncCommand cancelUninstallCommand;
  private AsyncCommand cancelUpgradeCommand;
  private AsyncCommand cancelReinstallCommand;
  private AsyncCommand cancelDowngradeCommand;
  /** Install command. */
  private AsyncCommand installCommand;
  /** Commit command. */
  private AsyncCommand commitCommand;
  /** Reset command. */
  private AsyncCommand resetCommand;
  /** Uninstall command. */
  private AsyncCommand uninstallCommand;
  /** Upgrade command. */
  private AsyncCommand upgradeCommand;
  /** Reinstall command. */
  private AsyncCommand reinstallCommand;
  /** Downgrade command. */
  private AsyncCommand downgradeCommand;
  /**
   * Enabled by doHandleTableModified only when at least one row is of an earlier or different
   * version.
   */
  private AsyncCommand upgradeOODCommand;

////////////////////////////////////////////////////////////////
// Helper Methods
////////////////////////////////////////////////////////////////
  /**
   * Loads the saved filter from the options, or a default filter.
   */
  protected BStationSoftwareFilter loadFilter()
  {
    // Options are keyed by the view's type name. A missing entry or any load failure falls back to
    // a new default filter.
    BStationSoftwareFilter result;
    try
    {
      BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
      result = (BStationSoftwareFilter)options.get("filter");
      if (result == null)
        result = new BStationSoftwareFilter();
    }
    catch(Exception e) { e.printStackTrace(); result = new BStationSoftwareFilter(); }
    
    return result;
  }

  /**
   * Saves a copy of the filter in the options.
   */
  protected void saveFilter(BStationSoftwareFilter filter)
  {
    try
    {
      BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
      // The slot is added the first time and set afterwards. In both cases a copy is stored, not
      // the model's live filter.
      if (options.get("filter") == null)
        options.add("filter", filter.newCopy());
      else      
        options.set("filter", filter.newCopy());
      options.save();
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Updates the commit and upgrade buttons and the space labels
   * after the table changed.
   */
  public void doHandleTableModified()
  {
    // A single pass over all rows sets both flags and stops early once both are true.
    boolean enableCommit = false;
    boolean enableUpgradeOOD = false;
    for (int i=0; i < tableModel.getRowCount(); i++)
    {
      // Any pending change enables commit; noChange and notFound are the only
      // statuses that don't.
      if (tableModel.getInstallStatusAt(i) != BPartInstallStatus.noChange &&
          tableModel.getInstallStatusAt(i) != BPartInstallStatus.notFound)
        enableCommit = true;
      
      // anything out of date will enable the update all out of date button.
      int status = tableModel.getStatusAt(i);
      if (status == SoftwareTableModel.STATUS_EARLIER || 
          status == SoftwareTableModel.STATUS_DIFFERENT)
        enableUpgradeOOD = true;
      
      if (enableCommit && enableUpgradeOOD)
        break;
    }
    commitCommand.setEnabled(enableCommit);
    upgradeOODCommand.setEnabled(enableUpgradeOOD);

    // Adjust space fields.  The numbers are kb.
    long freeSpaceDeltaKb = (int) (tableModel.getSizeDeltaOnCommit() / KB);
    spaceDeltaLabel.setText(DaemonFileUtil.kbFormat.format(freeSpaceDeltaKb));
    long proposedFreeSpace = currentFreeSpace - freeSpaceDeltaKb;
    afterSpaceLabel.setText(DaemonFileUtil.kbFormat.format(proposedFreeSpace));
    
    // Statuses of the selected rows may have changed, so the button commands are chosen again for
    // the current selection.
    handleSelectionModified();
  }
    
  /**
   * Just enable / disable buttons that are enabled / disabled
   * according to the current selection.
   */
  public void doHandleSelectionModified()
  {
    // Skip while selection changes are trapped
    if (!trapSelectionModified)
      return;
    // Reset is enabled by any handled selection event, even an empty selection, and stays enabled
    // from then on.
    resetCommand.setEnabled(true);

    int rows[] = tableModel.getSelection().getRows();
    // With nothing selected, install and uninstall are shown but disabled.
    if (rows.length == 0)
    {
      setLeftButtonCommand(installCommand, false);
      setRightButtonCommand(uninstallCommand, false);
      return;
    }
    else if (rows.length > 1)                              // multiple selection
    {
      // A multiple selection must share one install status; otherwise both buttons fall back to
      // disabled install and uninstall. Rows that all share noChange or notFound go on to the
      // per-row logic below.
      BPartInstallStatus testAction = tableModel.getInstallStatusAt(rows[0]);
      for (int i=1; i < rows.length; i++)    // check all others for same action check
        if (tableModel.getInstallStatusAt(rows[i]) != testAction)
        {
          // some others selected, can't be sure of scope of action
          setLeftButtonCommand(installCommand, false);
          setRightButtonCommand(uninstallCommand, false);
          return;
        }
    }
    
    // First special-case a pending action...
    if (tableModel.getInstallStatusAt(rows[0]) != BPartInstallStatus.noChange &&
        tableModel.getInstallStatusAt(rows[0]) != BPartInstallStatus.notFound)
    {
      // All selected rows share the same pending action.
      switch (tableModel.getInstallStatusAt(rows[0]).getOrdinal())
      {
        // Each pending action puts its own cancel on the left and a disabled uninstall on the
        // right. A pending uninstall instead puts cancel-uninstall on the right. An unknown status
        // is logged and leaves the buttons as they were.
        case BPartInstallStatus.INSTALL :
          setLeftButtonCommand(cancelInstallCommand, true);
          setRightButtonCommand(uninstallCommand, false);
          return;
        case BPartInstallStatus.UPGRADE :
          setLeftButtonCommand(cancelUpgradeCommand, true);
          setRightButtonCommand(uninstallCommand, false);
          return;
        case BPartInstallStatus.REINSTALL :
          setLeftButtonCommand(cancelReinstallCommand, true);
          setRightButtonCommand(uninstallCommand, false);
          return;
        case BPartInstallStatus.DOWNGRADE :
          setLeftButtonCommand(cancelDowngradeCommand, true);
          setRightButtonCommand(uninstallCommand, false);
          return;
        case BPartInstallStatus.UNINSTALL :
          setLeftButtonCommand(installCommand, false);
          setRightButtonCommand(cancelUninstallCommand, true);
          return;
        default :
          BDaemonSessionView.log.warning("unrecognized install status " + tableModel.getInstallStatusAt(rows[0]));
      }
    }
    else  // all others, can choose
    {
      // initialize values based on...
      Command   lc = null;      // ... first selected status for left condition 
      // Install-type and disabling statuses always overwrite lc, while upgrade, reinstall and
      // downgrade only fill an empty lc. Example: rows EARLIER then SAME give upgrade; rows SAME
      // then NOT_INSTALLED give install. Once lcEnable turns false it stays false for the whole
      // selection.
      boolean lcEnable = true;  //     for enablement (gray)
      boolean rcEnable = true;
      boolean anyCurrent = false;
      for (int row : rows)
      {
        int rowStatus = tableModel.getStatusAt(row);
        // A row with no installable version gives a disabled install, whatever its status.
        if (tableModel.getInstallableVersionAt(row) == null)
        {
          lc = installCommand;
          lcEnable = false;
        }
        else 
        {
          switch (rowStatus)
          {
            // actions to do an install
            case SoftwareTableModel.STATUS_NONE :
            case SoftwareTableModel.STATUS_NOT_INSTALLED :
              lc = installCommand;
              break;
            // normal upgrade
            case SoftwareTableModel.STATUS_EARLIER :
              if (lc == null)
                lc = upgradeCommand;
              break;
            // reinstalls
            case SoftwareTableModel.STATUS_SAME :
            case SoftwareTableModel.STATUS_DIFFERENT :
            case SoftwareTableModel.STATUS_EQUIVALENT :
            case SoftwareTableModel.STATUS_BAD_TARGET :
              if (lc == null)
                lc = reinstallCommand;
              break;
            // nothing can be done
            case SoftwareTableModel.STATUS_BAD_INSTALLABLE :
            case SoftwareTableModel.STATUS_BOTH_BAD :
            case SoftwareTableModel.STATUS_NOT_INSTALLED_COMMISSION :
              lc = installCommand;
              lcEnable = false;
              break;
            // upgrade, but disabled
            case SoftwareTableModel.STATUS_EARLIER_COMMISSION :
              if (lc == null)
                lc = upgradeCommand;
              lcEnable = false;
              break;
            // everything else defaults to Downgrade
            default :
              if (lc == null)
                lc = downgradeCommand;
          }          
        }
        // uninstall needs every selected row to be a current module
        // other than wbapplet and build
        if (rowStatus == SoftwareTableModel.STATUS_NONE || 
            rowStatus == SoftwareTableModel.STATUS_NOT_INSTALLED)
          rcEnable = false;
        else if (rcEnable)  // all others, enable
        {
          // anyCurrent records that at least one row reached the uninstall check. Uninstall is
          // enabled only if every row is a module whose current part exists and is not named
          // wbapplet or build.
          anyCurrent = true;
          if (tableModel.isModule(row))
          {
            BModulePart mp = (BModulePart)tableModel.getCurrentPartAt(row);
            if (mp == null || mp.getPartName().equals("wbapplet") || mp.getPartName().equals("build"))
              rcEnable = false;
          }
          else
            rcEnable = false;
        }
      }
      if (lc == null)
        setLeftButtonCommand(installCommand,  false);
      else
        setLeftButtonCommand(lc,  lcEnable);
      // A selection of only not-installed rows leaves rcEnable false, so uninstall is disabled.
      setRightButtonCommand(uninstallCommand, rcEnable && anyCurrent);
    }
  }
  
  /**
   * Enables the indicated command on the left side, and disables the
   * others.  Puts the command on the button and lays out again if it
   * changed.
   */
  private void setLeftButtonCommand(Command command, boolean enable)
  {
    // Every left command is disabled except the chosen one when enable is true. The button and
    // layout are redone only when the command actually changes, since its label width may differ.
    for (Command leftButtonCommand : leftButtonCommands)
      leftButtonCommand.setEnabled(leftButtonCommand == command && enable);

    if (command != leftButton.getCommand())
    {
      leftButton.setCommand(command, true, false);
      leftButton.relayout();
      relayout();
    }
  }

  /**
   * Enables the indicated command on the right side, and disables the
   * others.  Puts the command on the button and lays out again if it
   * changed.
   */
  private void setRightButtonCommand(Command command, boolean enable)
  {
    // Same rule as setLeftButtonCommand, applied to uninstall and cancel-uninstall.
    for (Command rightButtonCommand : rightButtonCommands)
      rightButtonCommand.setEnabled(rightButtonCommand == command && enable);

    if (command != rightButton.getCommand())
    {
      rightButton.setCommand(command, true, false);
      rightButton.relayout();
      relayout();
    }
  }

  /**
   * Divisor that turns the model's byte delta into the kilobytes the labels show.
   */
  private static final long KB = 1024;
  /**
   * Station free space in kilobytes, set by the Loader. It stays 0 until the first load finishes.
   */
  private long currentFreeSpace = 0;

  /**
   * Hold over the table selection for an update.
   */
  boolean trapSelectionModified = true;
  /**
   * The table layout built in the constructor, kept so it can be restored after a fault or loading
   * label replaced it.
   */
  private BWidget loadedContent;
  private javax.baja.ui.Command[] leftButtonCommands;
  private javax.baja.ui.Command[] rightButtonCommands;
}
