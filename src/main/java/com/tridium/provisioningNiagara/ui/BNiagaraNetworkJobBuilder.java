/*
 * Workbench editor for building and submitting a Niagara network batch job from a provisioning
 * network extension. doLoadValue keeps the extension, resolves the NiagaraNetwork from it, and
 * fills the station list and two step lists: network steps run first, and device steps run for
 * each station. It then optionally prefills those lists from the "stations" and "steps" parameters
 * of the active ord's final view query. doHandleListUpdated enables Submit only when there is at
 * least one station and at least one step. Submit turns the lists into a BNiagaraNetworkJob
 * through saveJob and hands it to the BatchJobService. CopyTemplates copies chosen .ntpl and .xls
 * files into the template cache directory under the extension.
 */
package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.ViewQueryParameter;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.FavoriteDirectory;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.template.file.NtplUtil;

import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.util.TextUtil;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.workbench.BWbShell;

public class BNiagaraNetworkJobBuilder extends BNiagaraNetworkJobEditor 
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobBuilder.class);

  private Command submit;
  private Command copyTemplates;
  /**
   * File ord resolved against nwExt; getTarget creates the directory if it cannot be resolved yet.
   */
  public static final String TEMPLATE_CACHE = "file:^templateCache";
  /**
   * Assigned in doLoadValue, so CopyTemplates depends on a value having been loaded first.
   */
  BProvisioningNiagaraNetworkExt nwExt; // base for resolving the template cache
  
  public BNiagaraNetworkJobBuilder()
  {
    // Submit starts disabled from its own constructor; doHandleListUpdated turns it on later.
    buttons.add(submit = new Submit());
    buttons.add(copyTemplates = new CopyTemplates());
  }

  public void doLoadValue(BObject value, Context cx)
    throws Exception
  { 
	// The loaded value must be a BProvisioningNiagaraNetworkExt, or the cast throws; it is leased
	// so it stays loaded as the base for later ords.
	nwExt = (BProvisioningNiagaraNetworkExt)value;
	nwExt.lease();
	// The service ord uses the extension as its base, so the NiagaraNetwork comes from the same
	// station.
	BDeviceNetwork n = (BDeviceNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(value);
    stations.load(n); 
    // Both step lists are loaded against the same network as the station list.
    initialSteps.load(null, n);
    forEachDeviceSteps.load(null,  n);

    // if view param(s) passed in, process them
    BWbShell shell = BWbShell.getWbShell(this);
    if (shell != null)
    {
      // The refresh command is added only when the editor sits inside a workbench shell.
      buttons.add(shell.getRefreshCommand(), true, true);
      OrdQuery[] q = shell.getActiveOrd().parse();
      // Only the last query of the active ord is examined, and only if it is a view query.
      if (q[q.length-1] instanceof ViewQuery)
      {
        ViewQuery vq = (ViewQuery)q[q.length-1];
        String sn = vq.getParameter("stations", null);
        if (sn != null)
        {
          // The stations parameter is one encoded value list, and its array is cast to BString[]
          // for addDevices.
          BValueList vl = (BValueList)ViewQueryParameter.decode(sn);
          stations.addDevices((BString[])vl.toArray());
        }
        String sp = vq.getParameter("steps", null);
        if (sp != null)
        {
          // The steps parameter is a comma-separated list of individually encoded steps; network
          // steps go to the initial list, device steps to the per-device list, and any other
          // decoded object is dropped.
          for(String parm : TextUtil.split(sp, ','))
          {
            BObject stepObj = ViewQueryParameter.decode(parm);
            if (stepObj instanceof BNetworkJobStep)
              initialSteps.addJobStep((BNetworkJobStep)stepObj);
            else if (stepObj instanceof BDeviceJobStep) 
              forEachDeviceSteps.addJobStep((BDeviceJobStep)stepObj);
          }
        }
        
      }
    }
  }



    
  protected BNiagaraNetworkJob saveJob()
  {
    // A new job is built on every call from the current UI state; nothing is kept between
    // submissions.
    BNiagaraNetworkJob job = new BNiagaraNetworkJob();

    stations.saveToJob(job);

    job.setAlertOnStepFailure(alertOnStepFailureCheckBox.isSelected());
    job.setAlertOnJobSuccess(alertOnJobSuccessCheckBox.isSelected());

    // Initial steps fill the job's initial stage; per-device steps fill the stage run for each
    // station.
    initialSteps.saveToStage(job.getInitialStage());
    forEachDeviceSteps.saveToStage(job.getForEachStationStage());
    
    return job;
  };

      
  public void doHandleListUpdated(BWidgetEvent event) 
  {
    // Example: 2 stations, 0 initial and 1 per-device step gives true; 0 stations gives false,
    // whatever the step counts.
    boolean enable = 
      stations.getModel().getItemCount() > 0 &&
      initialSteps.getModel().getItemCount() + 
      forEachDeviceSteps.getModel().getItemCount() > 0;
    submit.setEnabled(enable);
  }

  private class Submit extends Command
  {
    public Submit()
    {
      super(BNiagaraNetworkJobBuilder.this, lex, "NiagaraNetworkJobBuilder.submit");
      setEnabled(false);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The batch service is resolved from the currently loaded value and leased before the job
        // is submitted.
        BBatchJobService batch = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(getCurrentValue());
        batch.lease();
        BBatchJob job = batch.submitJob(saveJob(), null);
        BWbShell shell = BWbShell.getWbShell(BNiagaraNetworkJobBuilder.this);
        // Without a shell the job is still submitted, but no hyperlink to it is opened.
        if (shell != null) shell.hyperlink(job.getNavOrd());
      }
      catch(Exception e)
      {
        // Any failure, from resolving the service to submitting, is shown as a command error.
        CommandUtil.error(this, e);
      }
      
      return null;
    }
  }
  
  private class CopyTemplates extends Command
  {
	    public CopyTemplates()
	    {
	      super(BNiagaraNetworkJobBuilder.this, lex, "NiagaraNetworkJobBuilder.copyTemplates");
	      setEnabled(true);
	    }

    public CommandArtifact doInvoke()
    {
      try
      {
        BWbShell shell = BWbShell.getWbShell(BNiagaraNetworkJobBuilder.this);

        // Starts browsing in the last template directory saved under the provisioning favorites,
        // falling back to the template directory.
        BDirectory currentSelection = FavoriteDirectory.loadByPath("provisioning", "lastTemplateDirBrowsed", NtplUtil.getTemplateDirectory().getFilePath());

        // One filter for .ntpl and .xls files is given as both filter arguments of the chooser.
        IFileFilter templateFilter = new ExtFileFilter("Template And Excel Files", new String[] {"ntpl", "xls"});
        
        BIFile[] templateFiles = BFileChooserDialog.chooseFiles(shell,
            BImage.make(lex.getText("NiagaraNetworkJobBuilder.copyFileDialog.icon")),
            lex.getText("NiagaraNetworkJobBuilder.copyFileDialog.title"),
            lex.getText("NiagaraNetworkJobBuilder.copyFileDialog.message"),
            currentSelection,
            templateFilter,
            templateFilter);

        // A cancelled or empty selection copies nothing and leaves the saved directory unchanged.
        if (templateFiles == null || templateFiles.length == 0) return null;
        FilePath savePath = null;

        String[] names = new String[templateFiles.length];
        BObject[] objects = new BObject[templateFiles.length];
        // Builds parallel arrays for the Mark, so each copy keeps its source file's name; every
        // chosen file must also be a BObject, or the cast throws.
        for (int i = 0; i < names.length; i++)
        {
        	names[i] = templateFiles[i].getFileName();
        	objects[i] = (BObject)templateFiles[i];
        }
        // Resolve the template cache directory, creating it if it doesn't exist
        BObject cacheDir = getTarget(BOrd.make(TEMPLATE_CACHE), nwExt);

        // Use a mark to copy the chosen files into the cache directory
        Mark mark = new Mark(objects, names);
        // Copies every marked file into the cache directory in one operation.
        mark.copyTo(cacheDir, new  BComponent(), new BasicContext());
        // Only the first file's parent directory is remembered as the next starting point.
        savePath = templateFiles[0].getFilePath().getParent();
        
        if (savePath != null) FavoriteDirectory.savePath("provisioning", "lastTemplateDirBrowsed", savePath);
      }
      catch(Exception e)
      {
        // Any failure, in resolving, creating or copying, is shown in one error dialog with the
        // exception.
        BDialog.error(BNiagaraNetworkJobBuilder.this,
            lex.getText("NiagaraNetworkJobBuilder.copyTemplates.error"),
            lex.getText("NiagaraNetworkJobBuilder.copyTemplates.errorDetail"),
            e);
      }
      
      return null;
    }
    
    /**
     * Resolves ord against target. If that fails as unresolved, it creates the directory for each
     * FilePath query in the ord under the file space root, then resolves again. A second failure
     * propagates to the caller.
     */
    private BObject getTarget(BOrd ord, BObject target)
    	throws Exception
    {
    	BObject obj;
    	
    	try
    	{
    		obj = ord.resolve(target).get();
    	}
    	catch (UnresolvedException ue)
    	{
    		// The directory doesn't exist yet, so create it from the ord's file path

    		OrdQuery[] oqs = ord.parse();
    		for(OrdQuery oq : oqs)
    		{
    			if (oq instanceof FilePath)
    			{
    				FilePath fp = (FilePath)oq;
            		// The root directory resolved from target supplies the file space in which the
            		// missing path is made.
            		BDirectory rootDir = (BDirectory)BOrd.make("file:^").resolve(target).get();
            		rootDir.getFileSpace().makeDir(fp);
      		}
    	}

    	// resolve again now that the directory exists
    	obj = ord.resolve(target).get();
    }
    	
    return obj;
  }
}  

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  public static final Logger log = Logger.getLogger("provisioningNiagara");
}
