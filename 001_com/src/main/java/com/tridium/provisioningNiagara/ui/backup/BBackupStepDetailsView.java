/*
 * Extends the device step detail view for backup job steps: after the inherited rows, it adds a
 * labeled row showing the path of the step's backup file, plus a restore button. The restore
 * button is an inner command that shares this view for lexicon text and path extraction. It asks
 * the user to confirm, then starts a restore job from the step details and opens it in the
 * workbench shell. The view's Type is registered from a class loaded by name when the class
 * initializes.
 */
package com.tridium.provisioningNiagara.ui.backup;

import com.tridium.batchJob.ui.JobTable;
import com.tridium.batchJob.ui.driver.BDeviceStepDetailsView;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioningNiagara.backup.BBackupStepDetails;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

public class BBackupStepDetailsView
  extends BDeviceStepDetailsView
{

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * No-arg constructor.
   */
  public BBackupStepDetailsView() 
  { 
  }

////////////////////////////////////////////////////////////////
// Details
////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   * <p>
   * Also shows the backup file and adds a restore command.
   */
  public void loadDetails(BWidget wi
                        , BObject tab
                        , BJobStepDetails sd
                        , BGridPane pane
                        , BButtonPane buttons
                        , JobTable.LogModel logModel)
    throws Exception
  {
    // Inherited rows go first, so the backup file row is appended after them in the same grid
    // pane.
    super.loadDetails(wi, tab, sd, pane, buttons, logModel);
    
    BLabel backupFile = new BLabel();
    LabelUtil.addLabelWidgetPair(pane, 
        LexiconText.make("provisioningNiagara", "BackupStepDetailsView.backupFile"), backupFile);
    
    // The cast assumes the step details passed in are backup step details; any other kind throws
    // ClassCastException here, before the restore button is added.
    backupFile.setText(getFilePath(((BBackupStepDetails)sd).getBackupFileOrd()));
    
    // The command gets this view, the owner widget and the table object, which later serves as the
    // base for starting the restore job.
    buttons.add(new RestoreCommand(this, wi, tab, (BBackupStepDetails)sd));
  }
  
  /**
   * @param fileOrd
   * @return the file path from the file ord
   */
  private String getFilePath(BOrd fileOrd)
  {
    // Only the final query of the parsed ord is used, so only the body of the file part is shown.
    // The last query must be a FilePath or the cast fails, and an ord that parses to no queries
    // throws an index error.
    OrdQuery[] paths = fileOrd.parse();
    
    return ((FilePath) paths[paths.length - 1]).getBody();
  }
  
  
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  private static class RestoreCommand
    extends Command
  { 
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
    public RestoreCommand(BBackupStepDetailsView view, BWidget owner, BObject targetContext, BBackupStepDetails details)
    { 
      super(owner, view.getLexicon(), "BackupStepDetailsView.restoreCommand");
      this.view = view;
      this.details = details;
      base = targetContext;
  
      // Restore is offered only for steps whose state is success, and the enabled flag is fixed
      // when the command is built.
      setEnabled(details.getState() == BJobState.success);
    }
  
  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////
  
    public CommandArtifact doInvoke()
    {
      try
      {
        int status = BDialog.confirm(getOwner(), 
            view.getLexicon().getText("BackupStepDetailsView.restoreCommand.confirmTitle"), 
            view.getLexicon().getText("BackupStepDetailsView.restoreCommand.confirmMessage", 
              new Object [] { details.getDeviceId(), view.getFilePath(details.getBackupFileOrd()) }));
        // Only a confirm result of 4 starts the restore; any other result makes the command do
        // nothing. The ord returned for the new job is opened as a hyperlink in the owner's shell.
        if (4 == status)
        {
          BWbShell.getWbShell(getOwner()).hyperlink(details.startRestoreJob(base, null));
        }
      }
      catch (Exception e)
      {
        // Failures in the dialog, the job start or navigation are reported through the command's
        // error handling instead of propagating.
        CommandUtil.error(this, e);
      }
      return null;
    }
  
    private final BBackupStepDetailsView view;
    private BBackupStepDetails details;
    private BObject base;
  }

////////////////////////////////////////////////////////////////
// Class Loading
////////////////////////////////////////////////////////////////

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      // A missing class is rethrown as an error, so a failed lookup makes class initialization
      // fail outright.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class backupStepDetailsViewClass = loadClass("com.tridium.provisioningNiagara.ui.backup.BBackupStepDetailsView");
  public static final Type TYPE = Sys.loadType(backupStepDetailsViewClass);

}
