/*
 * Adds the backup file's name and a restore command to the details view of a backup step.
 * loadDetails fills the view and registers a RestoreCommand bound to that step. When invoked, the
 * command asks for confirmation and checks that the backup ord ends in a file path. It then gets
 * the provisioning channel from the Fox session behind the base and asks it whether the device's
 * platform can already open the backup. If it cannot, the user is prompted for a passphrase before
 * the restore job is started and shown in Workbench.
 */
package com.tridium.provisioningNiagara.ui.backup;

import com.tridium.batchJob.ui.JobTable;
import com.tridium.batchJob.ui.driver.BDeviceStepDetailsView;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.backup.BBackupStepDetails;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.util.Objects;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

/**
 * Shows some info about a backup step, as well as a command
 * to restore the backup.
 */
public class BBackupStepDetailsView
      extends BDeviceStepDetailsView
{
   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BBackupStepDetailsView.class);

   
   
   /////////////////////////////////////////////////////////////////////////
   // Ctor
   /////////////////////////////////////////////////////////////////////////

   public BBackupStepDetailsView() { super(); }

   
    /////////////////////////////////////////////////////////////////////////
   // BDeviceStepDetailsView
   /////////////////////////////////////////////////////////////////////////

   @Override
   public void loadDetails(BWidget owner, BObject base, BJobStepDetails details, BGridPane upperPane, BButtonPane buttons, JobTable.LogModel logModel)
         throws Exception
   {
      super.loadDetails(owner, base, details, upperPane, buttons, logModel);
      
      BLabel backupFileLabel = new BLabel();
      LabelUtil.addLabelWidgetPair(upperPane, 
            LexiconText.make("provisioningNiagara", "BackupStepDetailsView.backupFile"), backupFileLabel);
      // The details are cast to BBackupStepDetails, so this view only works for backup steps; the
      // label shows only the last query's body of the backup ord, not the whole ord.
      backupFileLabel.setText(getFilePath(((BBackupStepDetails)details).getBackupFileOrd()));

      buttons.add(new RestoreCommand(owner, base, (BBackupStepDetails)details)); 
   }

   
   /////////////////////////////////////////////////////////////////////////
   // RestoreCommand
   /////////////////////////////////////////////////////////////////////////

   private class RestoreCommand
      extends Command
   { 
      public RestoreCommand(BWidget owner, BObject base, BBackupStepDetails details)
      {
         super(owner, getLexicon(), "BackupStepDetailsView.restoreCommand");
         this.details = details;
         this.base = base;
         // Restore is offered only for steps whose state is success, since a failed or unfinished
         // backup has no usable file.
         setEnabled(details.getState() == BJobState.success);
      }

      public CommandArtifact doInvoke() 
      {
         try
         {
            int pick = BDialog.confirm(getOwner(), 
                  getLexicon().getText("BackupStepDetailsView.restoreCommand.confirmTitle"), 
                  getLexicon().getText("BackupStepDetailsView.restoreCommand.confirmMessage", 
                        new Object[]{details.getDeviceId(), getFilePath(details.getBackupFileOrd())}));
            if (BDialog.YES == pick)
            {
               OrdQuery[] ordQueries =  details.getBackupFileOrd().parse();
               // The restore needs a file path taken from the final query of the ord; any other
               // kind of ord is reported to the user and the command ends without restoring.
               if(!(ordQueries[ordQueries.length -1] instanceof FilePath))
               {
                  BDialog.message(getOwner(), getLexicon().getText("RestoreBackupCommand.ordFailure.dlgTitle"),
                     getLexicon().getText("RestoreBackupCommand.ordFailure.dlgMessage"));
                  return null;
               }
               FilePath path = (FilePath)ordQueries[ordQueries.length -1];
               // The base must resolve to a Fox session, because the passphrase checks go through
               // the "niagaraProv" channel on that session's connection.
               BFoxSession foxSession = (BFoxSession) BOrd.toSession(base);
               BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel)foxSession.getConnection().getChannels().get("niagaraProv", BNiagaraProvisioningChannel.TYPE);
               // A true result means the platform can already use the backup, so no prompt is
               // shown and the restore runs with whatever the passphrase field holds.
               boolean promptForPassPhrase = !channel.validateDistPassphraseToPlatform(details.getDeviceId().toString(), path);
               if(promptForPassPhrase)
               {
                  int currentTry = 0;
                  // Allows at most MAX_PASSPHRASE_RETRY prompts (3). An empty entry and a rejected
                  // entry each use up one try, so three bad entries end the loop with passphrase
                  // still unset.
                  while(currentTry < MAX_PASSPHRASE_RETRY)
                  {
                     BGridPane gridPane = new BGridPane(2);
                     gridPane.setValign(BValign.top);
                     gridPane.setHalign(BHalign.left);
                     BPasswordFE passwordFE = new BPasswordFE();

                     LabelUtil.addLabelWidgetPair(gridPane, getLexicon().getText("BackupStepDetailsView.passphrase.prompt"), passwordFE);
                     BDialog.open(getOwner(), getLexicon().getText("BackupStepDetailsView.passphrase.title"),
                        new BEdgePane(new BBorderPane(new BLabel(getLexicon().getText("BackupStepDetailsView.passphrase.desc"), BHalign.left), 0, 0, 5, 0), null, null, null, gridPane),
                        BDialog.OK_CANCEL, BDialog.QUESTION_ICON);
                     // The value is read from the editor after the dialog closes; the dialog's
                     // return value is not checked.
                     BPassword value = (BPassword) passwordFE.saveValue();
                     if (!Objects.nonNull(value))
                     {
                        currentTry++;
                        continue;
                     }
                     
                     boolean isValid = channel.validatePassphraseToDist(path, value);
                     if (!isValid)
                     {
                        currentTry++;
                     }
                     else
                     {
                        passphrase = value;
                        break;
                     }
                  }
                  // Reaching here with no accepted passphrase (null or default) reports a failure
                  // naming the backup file and skips the restore.
                  if (passphrase == null || passphrase.isDefault())
                  {
                     CommandUtil.error(this, new Throwable(getLexicon().getText("BackupStepDetailsView.passphrase.failed", new String[]{getFilePath(details.getBackupFileOrd())})));
                     return null;
                  }
               }
               // startRestoreJob returns an ord for the new job, and Workbench navigates to it so
               // the user can follow the restore.
               BWbShell.getWbShell(getOwner()).hyperlink(details.startRestoreJob(base, passphrase, Context.NULL));
            }
         } 
         catch (Exception e) {CommandUtil.error(this, e);}
         return null;
      }
      
      /**
       * Kept on the command instance, so a passphrase accepted once stays set for later
       * invocations of the same command.
       */
      private BPassword passphrase = null;
      int MAX_PASSPHRASE_RETRY = 3;
      
      private BBackupStepDetails details;
      private BObject base;
   } 

  /**
   * Returns the body of the last query in the parsed ord. For example, an ord that ends in a file
   * query yields just that file's path text.
   */
  private String getFilePath(BOrd ord)
   {
      OrdQuery[] q = ord.parse();
      return q[q.length - 1].getBody();
   }


}
