/*
 * Shows a software container as a workbench view, with a tree beside a detail pane in a split pane
 * and the tree's buttons placed around them. Loading a value leases the container, fills the tree
 * and subscribes to component events. Each event goes first to the tree, and any component added
 * later is subscribed as well. Package-private methods let other classes in this package put a
 * spec or installable into the detail pane, reach the container and share the single task
 * listener. checkStations opens a station status table for one installable using that listener.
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
 * BSupervisorSoftwareManager is a view of the supervisor's software
 * container.
 */
public class BSupervisorSoftwareManager extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSupervisorSoftwareManager.class);

  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");
  
    public BSupervisorSoftwareManager()
      {
        // Registration is done by hand in doLoadValue and handleComponentEvent instead.
        autoRegisterForComponentEvents = false;
        tree = new BSoftwareContainerTree(this);
        setTransferWidget(tree);
  
        BSplitPane splitPane = new BSplitPane(new BBorderPane(
          new BScrollPane(tree), BBorder.inset, BInsets.DEFAULT),
          details = new BInstallableSpecView());
        // Sets where the divider between the tree and the details pane starts.
        splitPane.setDividerPosition(33d);
        setContent(new BEdgePane(null, tree.getButtons(), null, null,
          new BBorderPane(new BBorderPane(splitPane, 10, 0, 4, 0), 4, 10, 4, 10)));
          
        // One handler per view, shared by checkStations and through getTaskListener.
        listener = new DaemonSessionTaskHandler(this);
      }
      
      @Override
      protected void doLoadValue(BObject o, Context cx) throws Exception
      {
        BSoftwareContainer container = (BSoftwareContainer)o;
        // Leases the whole subtree, with unlimited depth, before tree.load reads it.
        container.lease(Integer.MAX_VALUE);
        tree.load(container);
        // Subscribes after the tree is built, so events update a tree that is already populated.
        registerForComponentEvents(container, Integer.MAX_VALUE);
      }
      
      @Override
      public void handleComponentEvent(BComponentEvent event)
      {
        // The tree gets every event; only added components need further work here.
        tree.handleComponentEvent(event);
        switch(event.getId())
        {
        case 1: // component added
          if (event.getValue() instanceof BComponent)
          {
            // Registered with the same unlimited depth so that this new subtree's later events
            // also reach the view.
            registerForComponentEvents((BComponent)event.getValue(), Integer.MAX_VALUE);
          }
          break;
        }
      }

      BSoftwareContainer getSoftwareContainer()
      {
        // The cast holds because doLoadValue only accepts a BSoftwareContainer.
        return (BSoftwareContainer)getCurrentValue();
      }
      
      DaemonSessionTaskListener getTaskListener() { return listener; }

      void showSpec(BInstallableSpec spec)
      {
        details.loadValue(spec);
      }
      
      void showInstallable(BInstallable installable)
      {
        details.loadValue(installable);
      }
      
      public void checkStations(BInstallable installable)
        throws Exception
      {
        // A null installable does nothing.
        if (installable != null)
        {
          StationSoftwareStatusTable.show(this, 
            getSoftwareContainer().getNetworkExt(), 
            installable, 
            listener);
        }
      }
      
      public BIcon getIcon() { return icon; }
            
      private BSoftwareContainerTree tree;
      private BInstallableSpecView details;
      private DaemonSessionTaskHandler listener;
}
