/*
 * Builds and submits a new Niagara network batch job from the editor's widgets. On load it
 * resolves the Niagara driver network relative to the provisioning extension, loads that network's
 * stations into the station list and gives both step builders the same network. It then pre-fills
 * stations and steps from the "stations" and "steps" parameters of a view query at the end of the
 * active ord. saveJob creates a fresh job from the current widget state, and the Submit command
 * hands it to the batch job service, then hyperlinks to the submitted job. Submit is enabled only
 * while at least one station and at least one step are listed.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.ViewQueryParameter;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.ViewQuery;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.util.TextUtil;
import javax.baja.workbench.BWbShell;

/**
 * BNiagaraNetworkJobBuilder provides the UI to submit a {@link BNiagaraNetworkJob}.
 */
public class BNiagaraNetworkJobBuilder
  extends BNiagaraNetworkJobEditor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobBuilder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BNiagaraNetworkJobBuilder()
  {
    // Submit starts disabled; doHandleListUpdated re-evaluates it each time a linked list changes.
    submit = new Submit(this);
    buttons.add(submit);
  }
  
  @Override
  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // configure list selection controls and load station list
    ((BProvisioningNiagaraNetworkExt)value).lease();
    // The service ord is resolved against the loaded extension, so the network comes from the same
    // station as that extension.
    network = (BDeviceNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(value);
    stations.load(network);
    
    // configure work flow stage builders
    initialSteps.load(null, network);
    // Both builders start from no existing stage (null) and are given the network to work against.
    forEachDeviceSteps.load(null, network);
    
    // check for filter and stations based on nav view used to access this
    BWbShell shell = BWbShell.getWbShell(this);
    // Without a Workbench shell there is no refresh button and no pre-selection from the ord.
    if (shell != null)
    {
      buttons.add(shell.getRefreshCommand(), true, true);
      
      OrdQuery[] oql = shell.getActiveOrd().parse();
      // Only the last query of the parsed ord is examined: an ord ending in a view query with
      // stations=... pre-selects those stations, while any other trailing query skips all
      // pre-selection.
      if (oql[oql.length - 1] instanceof ViewQuery)
      {
        ViewQuery vq = (ViewQuery)oql[oql.length - 1];
        String param = vq.getParameter("stations", null);
        if (param != null)
        {
          // The stations parameter decodes to a BValueList whose elements are added to the station
          // list as a BString array.
          BValueList l = (BValueList)ViewQueryParameter.decode(param);
          stations.addDevices((BString[])l.toArray());
        }

        // initial steps are already selected
        param = vq.getParameter("steps", null);
        if (param != null)
        {
          // The steps parameter is a comma-separated list of separately encoded steps; "a,b" gives
          // two decodes, each routed by type: network steps to the initial stage, device steps to
          // the per-station stage, anything else ignored.
          String[] s = TextUtil.split(param, ',');
          for(int i=0; i<s.length; i++)
          {
            BObject obj = ViewQueryParameter.decode(s[i]);
            if (obj instanceof BNetworkJobStep) initialSteps.addJobStep((BNetworkJobStep)obj);
            else if (obj instanceof BDeviceJobStep) forEachDeviceSteps.addJobStep((BDeviceJobStep)obj);
          }
        }
      }
    }
  }
  
  @Override
  protected BNiagaraNetworkJob saveJob()
  {
    // A new job is built on each call, so two submissions share no job object.
    BNiagaraNetworkJob job = new BNiagaraNetworkJob();
    stations.saveToJob(job);
    
    // notification options
    job.setAlertOnStepFailure(alertOnStepFailureCheckBox.isSelected());
    job.setAlertOnJobSuccess(alertOnJobSuccessCheckBox.isSelected());

    // work flow
    initialSteps.saveToStage(job.getInitialStage());
    forEachDeviceSteps.saveToStage(job.getForEachStationStage());
    return job;
  }
  
  @Override
  public void doHandleListUpdated(BWidgetEvent event)
  {
    boolean enabled = false;
    // For example, 2 stations with 0 initial and 1 per-station step enables Submit; 0 stations
    // with 3 steps disables it.
    if ((stations.getModel().getItemCount() > 0) &&
        ((initialSteps.getModel().getItemCount() + forEachDeviceSteps.getModel().getItemCount()) > 0))
    {
      enabled = true;
    }
    submit.setEnabled(enabled);
  }
  
  private static class Submit extends Command
  {
    public Submit(BNiagaraNetworkJobBuilder builder)
    {
      super(builder, lex, "NiagaraNetworkJobBuilder.submit");
      this.builder = builder;
      setEnabled(false);
    }
    
    @Override
    public CommandArtifact doInvoke()
    {
      try
      {
        // The batch job service is looked up relative to the view's current value.
        BBatchJobService service = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(builder.getCurrentValue());
        service.lease();
        // saveJob runs at invoke time, so the submitted job reflects the widgets as they are when
        // the command fires.
        BBatchJob job = service.submitJob(builder.saveJob(), null);
        BWbShell shell = BWbShell.getWbShell(builder);
        if (shell != null)
        {
          shell.hyperlink(job.getNavOrd());
        }
      }
      catch(Exception e)
      {
        // Any failure in the lookup, save or submit is reported through CommandUtil instead of
        // propagating; the command returns null either way.
        CommandUtil.error(this, e);
      }
      return null;
    }
  
    private final BNiagaraNetworkJobBuilder builder;
  }
  
  private BDeviceNetwork network;
  private Command submit;
}
