/*
 * Clears the text of the output pane given at construction and does not depend on any station.
 * checkEnabled leaves the enabled state untouched.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class ClearOutputCommand
  extends Command
{
  
///////////////////////////////////////////////////////////////////////////
//Constructors
///////////////////////////////////////////////////////////////////////////
  public ClearOutputCommand(BWidget owner, BStationProxyOutputPane outputPane)
  {
    super(owner, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.clearOutput");
    this.outputPane = outputPane;
    // Because checkEnabled does nothing, the command keeps whatever enabled state the base Command
    // gives it.
    checkEnabled();
  }

  
///////////////////////////////////////////////////////////////////////////
//Command
///////////////////////////////////////////////////////////////////////////

  public void checkEnabled()
  {
    //do nothing
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      // Needs a non-null pane. A failure to clear is reported through the shared error handler
      // instead of being thrown.
      outputPane.clearText();
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
    }
    return null;
  }

  
///////////////////////////////////////////////////////////////////////////
//Attributes
///////////////////////////////////////////////////////////////////////////
  
  private BStationProxyOutputPane outputPane;
}
