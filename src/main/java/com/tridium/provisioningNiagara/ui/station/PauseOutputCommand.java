/*
 * Toggle that pauses and resumes the live output of a station output pane. Its label and
 * description follow the selected state: while selected, the text offers to load output again,
 * otherwise to pause it. Invoking it relabels the owning button, then stops the pane's updates
 * when selected or reloads the pane when not.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.util.Lexicon;

public class PauseOutputCommand
  extends ToggleCommand
{
///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////
  public PauseOutputCommand(BAbstractButton owner, BStationProxyOutputPane outputPane)
  {
    super(owner, lex, "");
    this.outputPane = outputPane;
  }
    
///////////////////////////////////////////////////////////////////////////
// Command
///////////////////////////////////////////////////////////////////////////

  /**
   * Disable the command if the station is unknown
   *
   */
  public void checkEnabled()
  {
    // Needs a station already loaded into the pane. An unknown status also clears the selection,
    // so the toggle is not left showing paused while disabled.
    if(outputPane.getStation().getStationStatus() == BStationStatus.unknown){
      setSelected(false);
      setEnabled(false);
    }else{
      setEnabled(true);
    }
  }

  public String getLabel()
  {
    if(isSelected())
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.label");
    else
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.label");
  }
  
  public String getDescription()
  {
    if(isSelected())
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.description");
    else
      return lex.getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.description");
  }

  public CommandArtifact doInvoke()
  {
    // The owner is cast back to BAbstractButton, which the constructor's parameter type
    // guarantees, so the button can show the label for the current state.
    try
    {
      ((BAbstractButton)getOwner()).setText(getLabel());
      // Selected stops the pane's updates; unselected calls load() to reload the pane from its
      // station.
      if(isSelected() == true)
      {
        outputPane.stopUpdates(); 
      }
      else
      {
        outputPane.load();
      }
    }
    catch(Throwable e)
    {
      // Errors from relabelling, stopping or reloading are reported by the shared error handler.
      CommandUtil.error(this, e);
    }
    return null;
  }
  
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
  
  private BStationProxyOutputPane outputPane;
  
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
