/*
 * Edits a stored batch job prototype that holds a BNiagaraNetworkJob, instead of building a new
 * job. Loading reads the prototype's job into the check boxes, station list and step builders;
 * saveJob writes the widget state back into that same job, and doSaveValue calls it on a Workbench
 * save. Any change to a check box or list marks the view modified, and Submit saves into the
 * prototype, asks the prototype to submit, then hyperlinks to the resulting job.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobPrototype;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.workbench.BWbShell;

/**
 * BNiagaraNetworkPrototypeView provides a view the BatchJobPrototype for NiagaraNetworkJobs.
 */
public class BNiagaraNetworkPrototypeView
  extends BNiagaraNetworkJobEditor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkPrototypeView.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BNiagaraNetworkPrototypeView()
  {
    submit = new Submit(this);
    buttons.add(submit);
    
    // mark view as dirty
    linkTo(null, alertOnStepFailureCheckBox, BCheckBox.actionPerformed, setModified);
    // Both check boxes and all three lists fire setModified on change, so the next save runs
    // doSaveValue.
    linkTo(null, alertOnJobSuccessCheckBox, BCheckBox.actionPerformed, setModified);
    linkTo(null, stations, BList.listModified, setModified);
    linkTo(null, initialSteps, BList.listModified, setModified);
    linkTo(null, forEachDeviceSteps, BList.listModified, setModified);
  }
  
  @Override
  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // The prototype comes from getCurrentValue rather than the value argument and is leased with
    // Integer.MAX_VALUE before its job is read.
    BBatchJobPrototype batch = (BBatchJobPrototype)getCurrentValue();
    batch.lease(Integer.MAX_VALUE);
    
    BNiagaraNetworkJob job = (BNiagaraNetworkJob)batch.getJobPrototype();

    // notification options
    alertOnStepFailureCheckBox.setSelected(job.getAlertOnStepFailure());
    alertOnJobSuccessCheckBox.setSelected(job.getAlertOnJobSuccess());
    
    // configure list selection controls and load job data
    stations.loadFromJob(job);
    // Both step builders are loaded with the job's own stages and network, so saved steps
    // reappear.
    initialSteps.load(job.getInitialStage(), job.getNetwork());
    forEachDeviceSteps.load(job.getForEachStationStage(), job.getNetwork());
    
    // check if it is being used from workbench
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell != null)
    {
      buttons.add(shell.getSaveCommand(), true, true);
      // Save and refresh commands are added only when a Workbench shell hosts the view.
      buttons.add(shell.getRefreshCommand(), true, true);
    }
  }
  
  @Override
  protected BObject doSaveValue(BObject value, Context cx)
  {
    // The prototype's job is changed in place, so the value itself is returned unchanged.
    saveJob();
    return value;
  }
  
  protected BNiagaraNetworkJob saveJob()
  {
    // The prototype's existing job is edited directly; no new job is created here.
    BNiagaraNetworkJob job = (BNiagaraNetworkJob)((BBatchJobPrototype)getCurrentValue()).getJobPrototype();

    job.setAlertOnStepFailure(alertOnStepFailureCheckBox.isSelected());
    job.setAlertOnJobSuccess(alertOnJobSuccessCheckBox.isSelected());

    stations.saveToJob(job);
    initialSteps.saveToStage(job.getInitialStage());
    forEachDeviceSteps.saveToStage(job.getForEachStationStage());
    return job;
  }
  
  @Override
  public void doHandleListUpdated(BWidgetEvent event)
  {
    boolean enabled = false;
    // Same rule as the builder: at least one station and at least one step in either stage.
    if ((stations.getModel().getItemCount() > 0) &&
        ((initialSteps.getModel().getItemCount() + forEachDeviceSteps.getModel().getItemCount()) > 0))
    {
      enabled = true;
    }
    submit.setEnabled(enabled);
  }
  
  private static class Submit extends Command
  {
    public Submit(BNiagaraNetworkPrototypeView view)
    {
      super(view, lex, "NiagaraNetworkJobBuilder.submit");
      this.view = view;
      setEnabled(false);
    }
    
    @Override
    public CommandArtifact doInvoke()
    {
      try
      {
        BBatchJobPrototype prototype = (BBatchJobPrototype)view.getCurrentValue();
        // Saving before submit makes the submitted prototype carry edits that were never saved
        // through the save command.
        view.saveJob();
        BBatchJob job = prototype.submit();
        BWbShell shell = BWbShell.getWbShell(view);
        if (shell != null)
        {
          shell.hyperlink(job.getNavOrd());
        }
      }
      catch(Exception e)
      {
        // Failures in the save or submit are reported through CommandUtil, and the command still
        // returns null.
        CommandUtil.error(this, e);
      }
      return null;
    }
  
    private final BNiagaraNetworkPrototypeView view;
  }
  
  private Command submit;
}
