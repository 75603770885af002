/*
 * Shows the software held by a BSupervisorSoftwareManager's BSoftwareContainer as a tree beside a
 * details pane, split side by side, with the tree's buttons on one edge of the view. Loading a
 * value leases the container, fills the tree and registers for component events on the whole
 * subtree. Each event goes to the tree first, and any component added later is registered too, so
 * new branches also report changes. Package-private hooks load a spec or installable into the
 * details pane. checkStations opens a station status table that shares the view's single daemon
 * task handler.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;

import javax.baja.gx.BInsets;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BSupervisorSoftwareManager is the view used to browse the software
 * components of a software container, showing a tree of the software
 * next to a details pane for the selected spec or installable.
 */
public class BSupervisorSoftwareManager
        extends BWbComponentView
{
  //region Type
  /*----------------------------------------------------------------------------------*
   *  Type
   *----------------------------------------------------------------------------------*/

  @Override
  public Type getType()
  {
    return TYPE;
  }

  /* Class Type */
  public static final Type TYPE = Sys.loadType(BSupervisorSoftwareManager.class);
  //endregion Type

  //region Constructor and Initialization
  /*----------------------------------------------------------------------------------*
   *  Constructor and Initialization
   *----------------------------------------------------------------------------------*/

  public BSupervisorSoftwareManager()
  {
    // Automatic registration is off because doLoadValue and handleComponentEvent register
    // explicitly, down to any depth.
    autoRegisterForComponentEvents = false;
    
    // The tree is given a back-reference to this view.
    tree = new BSoftwareContainerTree(this);
    // The tree becomes the view's widget for transfer operations such as copy and drag.
    setTransferWidget(tree);
    details = new BInstallableSpecView();
    BSplitPane split = new BSplitPane(
      new BBorderPane(new BScrollPane(tree), BBorder.inset, BInsets.DEFAULT), 
      details);
    split.setDividerPosition(33);
    
    // The split is wrapped in two border panes to pad it inside the center of the edge pane.
    setContent(new BEdgePane(
      null,
      tree.getButtons(),
      null,
      null,
      new BBorderPane(new BBorderPane(split, 10, 0, 4, 0), 4, 10, 4, 10)
    ));

    // This one handler is created per view, returned by getTaskListener and passed to every
    // station status table opened by checkStations.
    listener = new DaemonSessionTaskHandler(this);
  }

  @Override
  protected void doLoadValue(BObject value, Context context) throws Exception
  {
    // Any value other than a BSoftwareContainer fails here with a ClassCastException.
    BSoftwareContainer container = (BSoftwareContainer)value;
    // The lease covers any depth, so the tree can read all of the container's descendants before
    // it loads.
    container.lease(Integer.MAX_VALUE);
    tree.load(container);
    // Registration happens after the tree is loaded, and also covers every depth.
    registerForComponentEvents(container, Integer.MAX_VALUE);
  }
  //endregion Constructor and Initialization

  //region Event Handling
  /*----------------------------------------------------------------------------------*
   *  Event Handling
   *----------------------------------------------------------------------------------*/

  @Override
  public void handleComponentEvent(BComponentEvent evt)
  {
    // The tree handles the event before any new registration, so it sees the addition itself.
    tree.handleComponentEvent(evt);
    // event id 1: a component was added, so listen to it as well
    if (evt.getId() == BComponentEvent.PROPERTY_ADDED)
    {
      // Added properties that are simple values have no events of their own, so only components
      // are registered, again to any depth.
      if (evt.getValue() instanceof BComponent)
        registerForComponentEvents((BComponent)evt.getValue(), Integer.MAX_VALUE);
    }
  }
  //endregion Event Handling

  //region Actions
  /*----------------------------------------------------------------------------------*
   *  Actions
   *----------------------------------------------------------------------------------*/

  BSoftwareContainer getSoftwareContainer() { return (BSoftwareContainer)getCurrentValue(); }

  DaemonSessionTaskListener getTaskListener() { return listener; }

  void showSpec(BInstallableSpec spec)
  {
    // The same details view shows either a spec or, through showInstallable, an installable.
    details.loadValue(spec);
  }
  
  void showInstallable(BInstallable inst)
  {
    details.loadValue(inst);
  }

  public void checkStations(BInstallable installable) throws Exception
  {
    // A null installable does nothing. Otherwise the table is built from the current container's
    // network extension.
    if (installable != null)
      StationSoftwareStatusTable.show(this, getSoftwareContainer().getNetworkExt(), installable, listener);
  }
  //endregion Actions
  
  //region Access
  /*----------------------------------------------------------------------------------*
   *  Access
   *----------------------------------------------------------------------------------*/

  public BIcon getIcon() { return icon; }

  /*----------------------------------------------------------------------------------*
   *  Attributes
   *----------------------------------------------------------------------------------*/

  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");
  //endregion Access

  //region Fields
  /*----------------------------------------------------------------------------------*
   *  Fields
   *----------------------------------------------------------------------------------*/

  private BSoftwareContainerTree tree;
  private BInstallableSpecView details;
  private DaemonSessionTaskHandler listener;
  //endregion Fields
}
