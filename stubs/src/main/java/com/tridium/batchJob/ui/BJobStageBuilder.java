// Stand-in for the Niagara framework's BJobStageBuilder: the list of steps of one stage of a job being built: offers the step factories valid for the stage, adds what they make.
package com.tridium.batchJob.ui;

import java.util.ArrayList;
import java.util.List;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;

public class BJobStageBuilder extends BList
{
  public static final Topic listUpdated = newTopic(0);
  public static final Topic transferWidgetFocusGained = newTopic(0);

  public BJobStageBuilder() { this("", null); }
  public BJobStageBuilder(String header, Type stageType)
  {
    this.stageType = stageType;
    setMultipleSelection(true);
  }

  public BWidget getContainer() { if (container == null) container = new BBorderPane(this); return container; }

  /** Loads the stage's steps (none for null) and the factories valid for the stage on the network. */
  public void load(BJobStage stage, BDeviceNetwork network) throws Exception
  {
    this.network = network;
    this.job = stage == null || !(stage.getParent() instanceof BBatchJob) ? null : (BBatchJob)stage.getParent();
    factories.clear();
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BJobStepFactory.TYPE.getTypeInfo()))
    {
      BJobStepFactory f = (BJobStepFactory)t.getInstance();
      if (f.isValidFor(job, network, stageType, null)) factories.add(f);
    }
    getModel().removeAllItems();
    if (stage != null)
      for (BJobStep s : stage.getSteps().getChildren(BJobStep.class)) getModel().addItem(s.newCopy(true));
    updated();
  }

  /** The factories offered for this stage. */
  public BJobStepFactory[] getFactories() { return factories.toArray(new BJobStepFactory[0]); }

  /** The user adds a step with the factory: it makes the step from its own dialogs; null (cancel) adds nothing. */
  public BJobStep add(BJobStepFactory factory) throws Exception
  {
    if (!factories.contains(factory)) throw new IllegalArgumentException(factory.getType() + " is not offered for " + stageType);
    BJobStep step = factory.makeStep(this, job, network, null, null);
    if (step != null) addJobStep(step);
    return step;
  }

  public void addJobStep(BJobStep step) { getModel().addItem(step); updated(); }

  /** Replaces the stage's steps with copies of the listed ones. */
  public void saveToStage(BJobStage stage)
  {
    BComponent steps = stage.getSteps();
    for (BJobStep s : steps.getChildren(BJobStep.class)) steps.remove(s);
    for (Object o : getModel().getItems()) steps.add("step?", ((BJobStep)o).newCopy(true));
  }

  private void updated() { fire(listUpdated, new BWidgetEvent(0, this), null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStageBuilder.class);
  private final Type stageType;
  private final List<BJobStepFactory> factories = new ArrayList<>();
  private BDeviceNetwork network;
  private BBatchJob job;
  private BWidget container;
}
