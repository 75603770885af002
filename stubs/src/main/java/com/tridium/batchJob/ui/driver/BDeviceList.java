// Stand-in for the Niagara framework's BDeviceList: the devices chosen for a device network job, from the network's batch devices.
package com.tridium.batchJob.ui.driver;

import java.util.ArrayList;
import java.util.List;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.driver.BDeviceNetworkJob;
import javax.baja.batchJob.driver.BNetworkBatchAgent;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;

public class BDeviceList extends BList
{
  public static final Topic listUpdated = newTopic(0);
  public static final Topic transferWidgetFocusGained = newTopic(0);

  public BDeviceList() { this(""); }
  public BDeviceList(String header) { this.header = header; setMultipleSelection(true); }

  public BWidget getContainer() { if (container == null) container = new BBorderPane(this); return container; }

  /** Loads the network's batch devices as the ones to choose from; none chosen. */
  public void load(BDeviceNetwork network)
  {
    this.network = network;
    agent = BNetworkBatchAgent.forNetwork(network);
    getModel().removeAllItems();
    updated();
  }

  /** The devices the user can choose from. */
  public BDevice[] getAvailableDevices()
  {
    if (network == null) return new BDevice[0];
    return agent != null ? agent.listBatchDevices(network) : network.getDevices();
  }

  /** The user chooses the devices with these batch ids (those the network has). */
  public void addDevices(BSimple[] ids)
  {
    for (BSimple id : ids)
      for (BDevice d : getAvailableDevices())
        if (id.equals(idOf(d)) && getModel().indexOf(d) < 0) getModel().addItem(d);
    updated();
  }

  public void loadFromJob(BDeviceNetworkJob job)
  {
    load(job.getNetwork());
    BValue[] ids = job.getDevicesToProcess().toArray();
    BSimple[] a = new BSimple[ids.length];
    for (int i = 0; i < a.length; i++) a[i] = (BSimple)ids[i];
    addDevices(a);
  }

  /** Sets the job's devices to process to the chosen ones' batch ids. */
  public void saveToJob(BDeviceNetworkJob job)
  {
    Object[] items = getModel().getItems();
    BValue[] ids = new BValue[items.length];
    for (int i = 0; i < ids.length; i++) ids[i] = idOf((BDevice)items[i]);
    job.setDevicesToProcess(BValueList.make(ids));
  }

  private BSimple idOf(BDevice d) { return agent != null ? agent.getBatchDeviceId(d) : BString.make(d.getName()); }

  private void updated() { fire(listUpdated, new BWidgetEvent(0, this), null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceList.class);
  private final String header;
  private BDeviceNetwork network;
  private BNetworkBatchAgent agent;
  private BWidget container;
}
