/*
 * Provides a workbench view for one station proxy. It shows the proxy's name and status,
 * auto-start and auto-restart check boxes, a column of station and output commands, and a station
 * output pane. Loading a value binds every station command and the output pane to the proxy, and
 * registers for its component events. Property changes on the proxy then refresh the check boxes,
 * the status label, the enable states and the choice between the full content and a down message.
 * When the user toggles a check box, a hidden action marks the view modified, and saving writes
 * both settings back to the proxy.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.util.LabelUtil;

import javax.baja.gx.BInsets;
import javax.baja.platform.BStationStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.view.BWbComponentView;

public class BProvisioningStationDirector
  extends  BWbComponentView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code markStartFieldDirty} action.
   * @see com.tridium.provisioningNiagara.ui.station.BProvisioningStationDirector#markStartFieldDirty()
   */
  public static final Action markStartFieldDirty = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the {@code markStartFieldDirty} action.
   * @see com.tridium.provisioningNiagara.ui.station.BProvisioningStationDirector#markStartFieldDirty()
   */
  public void markStartFieldDirty() { invoke(markStartFieldDirty, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * The {@code Type} intance for {@code BProvisioningStationDirector}.
   */
  public static final Type TYPE = Sys.loadType(BProvisioningStationDirector.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BProvisioningStationDirector()
  {
        // Events are not registered automatically here, because doLoadValue registers for the
        // loaded station itself once a value exists.
        autoRegisterForComponentEvents = false;

    BScrollPane scroll = new BScrollPane();
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);

    BEdgePane contentPane = new BEdgePane();
    // One listener instance is shared by the stop, kill and save commands, so their daemon session
    // tasks all report back to this view.
    DaemonSessionTaskListener taskListener = new DaemonSessionTaskHandler(this);
    contentPane.setCenter(outputPane = new BStationProxyOutputPane(1, 1));
    // Transfer operations in this view act on the output pane's editor, not on the view as a
    // whole.
    setTransferWidget(outputPane.getEditor());

    BGridPane rightPane = new BGridPane(1);
    rightPane.setValign(BValign.top);
    rightPane.setColumnAlign(BHalign.fill);
    rightPane.setRowGap(4);

    BAbstractButton button;
    // Each command is kept in a field because doLoadValue and checkEnabledStates call it again
    // later. The shown command classes start disabled until a station is loaded.
    rightPane.add(null, button = new BButton(startCommand = new StartCommand(this, outputPane)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(stopCommand = new StopCommand(this, taskListener)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(restartCommand = new RestartCommand(this, outputPane)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(rebootCommand= new RebootCommand(this), true, false));
    button.setPadding(BInsets.make(2, 2, 2, 2));

    rightPane.add(null, button = new BButton(killCommand = new KillCommand(this, taskListener)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(dumpThreadCommand = new DumpThreadCommand(this)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(saveCommand = new SaveCommand(this, taskListener)));
    button.setPadding(BInsets.make(2,2,2,2));
    button.setPadding(BInsets.make(2,2,2,2));

    rightPane.add(null, new BBox(0, 10));
      rightPane.add(null, button = new BButton(clearOutputCommand = new ClearOutputCommand(this, outputPane)));
      button.setPadding(BInsets.make(2, 2, 2, 2));
    // The toggle button is created before its command because PauseOutputCommand takes the button
    // in its constructor. setCommand then attaches the command to that same button.
    rightPane.add(null, button = new BToggleButton());
    pauseOutputCommand = new PauseOutputCommand(button, outputPane);

    button.setCommand(pauseOutputCommand, true, false);
    button.setPadding(BInsets.make(2, 2, 2, 2));

    rightPane.add(null, button = new BButton(outputDialogCommand = new OutputDialogCommand(this)));
    button.setPadding(BInsets.make(2, 2, 2, 2));
    rightPane.add(null, button = new BButton(streamCommand = new StreamOutputCommand(this)));
    button.setPadding(BInsets.make(2, 2, 2, 2));

    rightPane.add(null, new BBox(0, 10));
    button.setPadding(BInsets.make(2, 2, 2, 2));

    rightPane.computePreferredSize();
    contentPane.setRight(new BBorderPane(rightPane, 0, 0, 0, 3));

    scroll.setContent(contentPane);

    BGridPane upperPane = new BGridPane(2);
    upperPane.setHalign(BHalign.left);

    LabelUtil.addLabelWidgetPair(
      upperPane,
      LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.station.label"),
      nameLabel = new BLabel());

    LabelUtil.addLabelWidgetPair(
      upperPane,
      LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.status.label"),
      statusLabel = new BLabel());

    LabelUtil.addLabelWidgetPair(
      upperPane,
      LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.autoStart.label"),
      autoStartCheckBox = new BCheckBox(getLexicon().getText("ProvisioningStationDirector.autoStart.checkBox")));

    LabelUtil.addLabelWidgetPair(
      upperPane,
      LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.autoRestart.label"),
      autoRestartCheckBox = new BCheckBox(getLexicon().getText("ProvisioningStationDirector.autoRestart.checkBox")));

    // A user click on either check box fires actionPerformed, which runs the hidden
    // markStartFieldDirty action and so doMarkStartFieldDirty.
    linkTo(null, autoStartCheckBox, BCheckBox.actionPerformed, markStartFieldDirty);
    linkTo(null, autoRestartCheckBox, BCheckBox.actionPerformed, markStartFieldDirty);

    buttons = new BButtonPane();

    // Full content used while the station is usable. It combines the padded label grid, the
    // workbench button pane and the scrolled commands and output pane, all inside an inset border.
    upContent = 
      new BBorderPane(
      new BEdgePane(
      new BBorderPane(upperPane, BInsets.make(4, 5, 4, 5)),
      new BBorderPane(buttons, BInsets.make(4, 5, 4, 5)),
      null, null, scroll),
      BBorder.inset, BInsets.make(0,0,0,0));
    // Shown from construction until a value is loaded, and again whenever checkContent finds the
    // station unusable.
    downContent = 
    	new BLabel(getLexicon().getText("ProvisioningStationDirector.proxyDown"));
    setContent(downContent);
  }
  
  /**
   * Binds the view to a new value, which must be a BStationProxy or the cast fails. The commands
   * and the output pane are loaded before checkEnabledStates runs, because each checkEnabled reads
   * its own station field, and the check box step reads outputPane.getStation().
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
	try
	{
	  BStationProxy station = (BStationProxy) value;
	  registerForComponentEvents(station, 1);
	
	  // The workbench buttons are rebuilt on every load, so buttons from an earlier load never
	  // pile up.
	  buttons.removeAll();
	  buttons.addWorkbenchButtons(this);
	
	  startCommand.loadStation(station);
	  stopCommand.loadStation(station);
	  restartCommand.loadStation(station);
	  rebootCommand.loadStation(station);
	  killCommand.loadStation(station);
	  dumpThreadCommand.loadStation(station);
	  outputDialogCommand.loadStation(station);
	  streamCommand.loadStation(station);
	  saveCommand.loadStation(station);
	
	  nameLabel.setText(station.getStationDisplayName());
	  statusLabel.setText(station.getStationStatus().toString());
	  
	  autoStartCheckBox.setSelected(station.getIsAutoStart());
	  autoRestartCheckBox.setSelected(station.getIsAutoRestart());
	
	  outputPane.loadStation(station);
	  checkEnabledStates();
	  checkContent();
	  // Cleared last, so any edit pending from an earlier value is dropped, and only later user
	  // toggles are saved.
	  startFieldDirty = false;
	}
	catch (Exception e)
	{
		// The trace is printed and the exception is rethrown, so the caller still sees the load
		// fail.
		e.printStackTrace();
		throw e;
	}
  }
  
  /**
   * Chooses which content to show. Any of down, fault or disabled, or a station status of unknown,
   * selects the down message. For example, a proxy that is up but reports unknown still shows
   * downContent.
   */
  protected void checkContent()
  {
    BStationProxy station = (BStationProxy) getCurrentValue();
    if (station.isDown() || station.isFault() || station.isDisabled() || 
    	station.getStationStatus() == BStationStatus.unknown)
      setContent(downContent);
    else
      setContent(upContent);
  }

  /**
   * Writes back only when a check box was toggled since the last load or save. Both flags are set
   * first and then pushed together in one updateStartSettings call. Clearing the flag afterwards
   * stops a later save with no new edits from sending them again.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    BStationProxy station = (BStationProxy)value;
    if (startFieldDirty)
    {
      station.setIsAutoStart(autoStartCheckBox.isSelected());
      station.setIsAutoRestart(autoRestartCheckBox.isSelected());
      station.updateStartSettings();
      startFieldDirty = false;
    }
    return station;
  }
  
  public void deactivated()
  {
    super.deactivated();
    // The output pane gets the deactivation too, after the view's own handling.
    outputPane.deactivated();
  }

  public void handleComponentEvent(BComponentEvent evt)
  {
    // While the modified state is locked, as during the programmatic check box updates below,
    // events are ignored.
    if (isModifiedStateLocked()) return;
    
    if (evt.getSourceComponent() instanceof BStationProxy)
    {
      if (evt.getId() == BComponentEvent.PROPERTY_CHANGED)
      {
        if (evt.getSlot() == BStationProxy.isAutoStart)
        {
          // The lock is held around setSelected so that doMarkStartFieldDirty sees it and does
          // nothing. A change that came from the proxy is then not counted as a user edit.
          lockModifiedState();
          autoStartCheckBox.setSelected(((BBoolean)evt.getValue()).getBoolean());
          unlockModifiedState();
        }
        else if (evt.getSlot() == BStationProxy.isAutoRestart)
        {
          lockModifiedState();
          autoRestartCheckBox.setSelected(((BBoolean)evt.getValue()).getBoolean());
          unlockModifiedState();
        }
        else if (evt.getSlot() == BStationProxy.status)
        {
          // A status change can alter down, fault or disabled, so the content choice is made
          // again.
          checkContent();
        }
        else if (evt.getSlot() == BStationProxy.stationStatus)
        {
          // The label takes the new value at once, rather than re-reading the proxy.
          statusLabel.setText(evt.getValue().toString());
          checkContent();
        }
        // Runs for every property change on the proxy, including the auto-start and auto-restart
        // slots.
        checkEnabledStates();
      }
    }
  }

  private void checkEnabledStates()
  {
    startCommand.checkEnabled();
    stopCommand.checkEnabled();
    restartCommand.checkEnabled();
    rebootCommand.checkEnabled();
    killCommand.checkEnabled();
    dumpThreadCommand.checkEnabled();
    outputDialogCommand.checkEnabled();
    streamCommand.checkEnabled();
    saveCommand.checkEnabled();
    clearOutputCommand.checkEnabled();
    pauseOutputCommand.checkEnabled();
    // The start-setting check boxes can only be edited while the station status is known.
    autoStartCheckBox.setEnabled(outputPane.getStation().getStationStatus() != BStationStatus.unknown);
    autoRestartCheckBox.setEnabled(outputPane.getStation().getStationStatus() != BStationStatus.unknown);

  }

  /**
   * Body of the hidden markStartFieldDirty action. If the state is not locked, it records the edit
   * and invokes setModified, which flags the view as modified.
   */
  public void doMarkStartFieldDirty()
  {
    if (!isModifiedStateLocked())
    {
      startFieldDirty = true;
      invoke(setModified, null, null);
    }
  }

  public BIcon getIcon() { return ICON; }

  /**
   * True from a user check box toggle until the next save or load.
   */
  private boolean startFieldDirty = false;
  
  private BStationProxyOutputPane outputPane;
  private StartCommand startCommand;
  private StopCommand stopCommand;
  private RestartCommand restartCommand;
  private RebootCommand rebootCommand;
  private KillCommand killCommand;
  private ClearOutputCommand clearOutputCommand;
  private DumpThreadCommand dumpThreadCommand;
  private OutputDialogCommand outputDialogCommand;
  private StreamOutputCommand streamCommand;
  private PauseOutputCommand pauseOutputCommand;
  private SaveCommand saveCommand;
  private BLabel nameLabel;
  private BLabel statusLabel;
  private BCheckBox autoStartCheckBox;
  private BCheckBox autoRestartCheckBox;
  private BButtonPane buttons;
  /**
   * Both content widgets are built once in the constructor, and checkContent swaps between them.
   */
  private BWidget downContent;
  private BWidget upContent;

  
  public static BIcon ICON = BIcon.std("computer.png");

}
