/*
 * Lays out the shared editor for Niagara network jobs: two notification check boxes, a button
 * pane, and stacked split panes holding the initial-steps builder, the per-station steps builder
 * and the station list. Each of the three lists is linked so its listUpdated event calls
 * handleListUpdated and its transferWidgetFocusGained event calls handleTransferWidgetFocusGained.
 * The first reaches the doHandleListUpdated hook that subclasses override; the second records
 * which list holds transfer focus. Subclasses add their commands to buttons and implement saveJob
 * to copy widget state into a job.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.BJobStageBuilder;
import com.tridium.batchJob.ui.driver.BDeviceList;
import com.tridium.platform.ui.util.BButtonPane;

import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.driver.BNetworkJobStage;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BNiagaraNetworkJobEditor is the base view for editing a {@link BNiagaraNetworkJob}.
 */
public abstract class BNiagaraNetworkJobEditor
  extends BWbComponentView
{
  //region Actions
  
  public void handleListUpdated(BWidgetEvent event) { invoke(handleListUpdated, event, null); }
  /**
   * Invoked through the list links; its do method here is an empty hook for subclasses.
   */
  public static final Action handleListUpdated = newAction(0, new BWidgetEvent(), null);
  
  public void handleTransferWidgetFocusGained(BFocusEvent event) { invoke(handleTransferWidgetFocusGained, event, null); }
  public static final Action handleTransferWidgetFocusGained = newAction(0, new BFocusEvent(), null);
  
  //endregion Actions

//region Type

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobEditor.class);

//endregion Type

//region Constructor

public BNiagaraNetworkJobEditor()
{
  BGridPane notificationPane = new BGridPane(1);
  notificationPane.setHalign(BHalign.left);
  alertOnStepFailureCheckBox = new BCheckBox(
    getLexicon().getText("NiagaraNetworkJobEditor.alertOnStepFailure"));
  notificationPane.add(null, alertOnStepFailureCheckBox);
  // Each check box starts at the matching property default of BNiagaraNetworkJob, so an untouched
  // editor saves the default notification settings.
  alertOnStepFailureCheckBox.setSelected(
    ((BBoolean)BNiagaraNetworkJob.alertOnStepFailure.getDefaultValue()).getBoolean());
  alertOnJobSuccessCheckBox = new BCheckBox(
    getLexicon().getText("NiagaraNetworkJobEditor.alertOnJobSuccess"));
  notificationPane.add(null, alertOnJobSuccessCheckBox);
  alertOnJobSuccessCheckBox.setSelected(
    ((BBoolean)BNiagaraNetworkJob.alertOnJobSuccess.getDefaultValue()).getBoolean());

  initialSteps = new BJobStageBuilder(lex.getText("NiagaraNetworkJobEditor.initialSteps.header"), BNetworkJobStage.TYPE);
  forEachDeviceSteps = new BJobStageBuilder(lex.getText("NiagaraNetworkJobEditor.stationSteps.header"), BForEachDeviceStage.TYPE);
  // splitPane1 stacks initial steps above per-station steps; splitPane2 then stacks that pair
  // above the station list.
  BSplitPane splitPane1 = new BSplitPane(initialSteps.getContainer(), forEachDeviceSteps.getContainer());
  splitPane1.setOrientation(BOrientation.vertical);
  stations = new BDeviceList(lex.getText("NiagaraNetworkJobEditor.stationList.header"));
  BSplitPane splitPane2 = new BSplitPane(splitPane1, stations.getContainer());
  splitPane2.setOrientation(BOrientation.vertical);

  // enable submit if there is at least one station and at least one step
  linkTo(null, stations, BDeviceList.listUpdated, handleListUpdated);
  linkTo(null, stations, BDeviceList.transferWidgetFocusGained, handleTransferWidgetFocusGained);
  linkTo(null, initialSteps, BJobStageBuilder.listUpdated, handleListUpdated);
  linkTo(null, initialSteps, BJobStageBuilder.transferWidgetFocusGained, handleTransferWidgetFocusGained);
  linkTo(null, forEachDeviceSteps, BJobStageBuilder.listUpdated, handleListUpdated);
  linkTo(null, forEachDeviceSteps, BJobStageBuilder.transferWidgetFocusGained, handleTransferWidgetFocusGained);
  // The button pane starts empty; subclass constructors, which run after this one, add their
  // commands to it.
  buttons = new BButtonPane();

  // The notification pane and button pane sit on edges of the content, with the split panes in the
  // center padded by 4 on two opposite sides.
  setContent(
    new BEdgePane(notificationPane,buttons, null, null,
      new BBorderPane(splitPane2, 4, 0, 4, 0)));
}

//endregion Constructor

  /**
   * Save settings configured in this editor to job.
   */
  protected abstract BNiagaraNetworkJob saveJob();
  
  public void doHandleListUpdated(BWidgetEvent event)
  {
    // hook for subclass
  }

  public void doHandleTransferWidgetFocusGained(BFocusEvent event)
  {
    // The cast holds for the linked sources, since the station list and both step builders are
    // transfer widgets.
    BTransferWidget active = (BTransferWidget)event.getWidget();
    setTransferWidget(active);
    // Focusing one list clears selections in the other two; focusing stations, for example,
    // deselects both step builders, so only the focused list keeps a selection.
    if (active != stations) stations.getSelection().deselectAll();
    if (active != initialSteps) initialSteps.getSelection().deselectAll();
    if (active != forEachDeviceSteps) forEachDeviceSteps.getSelection().deselectAll();
  }
  
  protected BDeviceList stations;
  protected BJobStageBuilder initialSteps;
  protected BJobStageBuilder forEachDeviceSteps;
  protected BButtonPane buttons;

  protected BCheckBox alertOnStepFailureCheckBox;
  protected BCheckBox alertOnJobSuccessCheckBox;

  /**
   * Shared lexicon for the "provisioningNiagara" module; subclasses use it for their command
   * labels.
   */
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");

}
