// Stand-in for the Niagara framework's BDeviceNetworkJobView: a view on a device network job: its stages, steps and each device's state.
package com.tridium.batchJob.ui.driver;

import java.util.ArrayList;
import java.util.List;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.driver.BDeviceNetworkJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.*;
import javax.baja.ui.list.BList;
import javax.baja.workbench.view.BWbComponentView;

public class BDeviceNetworkJobView extends BWbComponentView
{
  public BDeviceNetworkJobView() { setContent(steps); }

  protected BOrd getJobListOrd() { return BOrd.NULL; }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BDeviceNetworkJob job = (BDeviceNetworkJob)value;
    steps.getModel().removeAllItems();
    for (BJobStage stage : job.getChildren(BJobStage.class))
      for (BJobStep s : stage.getSteps().getChildren(BJobStep.class)) steps.addItem(stage.getStageName() + ": " + s.getType().getTypeName());
  }

  public BList getSteps() { return steps; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetworkJobView.class);
  private final BList steps = new BList();
}
