/*
 * Extends the device step details view for robot job steps. After the base view fills in the
 * details grid and command pane, two commands are added: one opens a dialog showing the robot
 * source and the other shows the log from the robot result. Both commands decide whether they are
 * enabled once, from the step state, and report any exception raised while building the dialog
 * through CommandUtil instead of throwing it.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.batchJob.ui.JobTable;
import com.tridium.batchJob.ui.driver.BDeviceStepDetailsView;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.program.BRobotStepDetails;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.job.BJobState;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;

public class BRobotStepDetailsView
    extends BDeviceStepDetailsView
{

  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotStepDetailsView.class);
  
  public void loadDetails(BWidget parent, BObject target, BJobStepDetails details, BGridPane viewDetails, 
    BButtonPane viewCmds, JobTable.LogModel logModel) throws Exception
  {
    // The base details and commands are loaded first, so the two robot commands appear after the
    // inherited ones in the button pane.
    super.loadDetails(parent, target, details, viewDetails, viewCmds, logModel);

    // The cast assumes this view is only used for robot step details; any other details type fails
    // here with a ClassCastException.
    BRobotStepDetails d = (BRobotStepDetails)details;
    viewCmds.add(new ViewSourceCommand(this, parent, d));
    viewCmds.add(new ViewLogCommand(this, parent, d));
  }

//////////////////////////////////////////////////////////////////////////
// Command:  View Robot Source
//////////////////////////////////////////////////////////////////////////

  private static class ViewSourceCommand extends Command
  {
    public ViewSourceCommand(BRobotStepDetailsView view, BWidget parent, BRobotStepDetails deets)
    {
      super(parent, view.getLexicon(), "RobotStepDetailsView.viewSourceCommand");
      this.view = view;
      this.deets = deets;
      // The enabled state is fixed when the command is built: it is enabled only for a successful
      // step and is not re-checked if the state changes later.
      setEnabled(deets.getState() == BJobState.success);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // The source is shown in a 30-row by 80-column text pane inside a message dialog titled
        // from the lexicon.
        BDialog.message(getOwner(), view.getLexicon().getText("RobotStepDetailsView.viewSourceCommand.dlgTitle"), 
          new BTextEditorPane(deets.getRobotSource(), 30, 80, false)
        );
      }
      catch (Exception e) { CommandUtil.error(this, e); }
    
      // No command artifact is returned after the dialog closes.
      return null;
    }
    
    private BRobotStepDetails deets;
    private final BRobotStepDetailsView view;
    
  }

//////////////////////////////////////////////////////////////////////////
// Command:  View Robot Log
//////////////////////////////////////////////////////////////////////////

  private static class ViewLogCommand extends Command
  {
    public ViewLogCommand(BRobotStepDetailsView view, BWidget parent, BRobotStepDetails deets)
    {
      super(parent, view.getLexicon(), "RobotStepDetailsView.viewLogCommand");
      this.view = view;
      this.deets = deets;
      setEnabled(deets.getState() == BJobState.success);
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // If the result or its log cannot be obtained, the exception is caught below and shown as
        // a command error instead of opening the dialog.
        BDialog.message(getOwner(), view.getLexicon().getText("RobotStepDetailsView.viewLogCommand.dlgTitle"), 
          new BTextEditorPane(deets.getRobotResult().getLog(), 30, 80, false)
        );
      }
      catch (Exception e) { CommandUtil.error(this, e); }
    
      return null;
    }
    
    private BRobotStepDetails deets;
    private final BRobotStepDetailsView view;
    
  }

}
