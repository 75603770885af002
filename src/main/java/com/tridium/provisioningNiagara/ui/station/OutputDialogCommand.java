/*
 * Opens a dialog showing output for the loaded station, built from the command's owner and the
 * stored proxy. The command is not disabled at construction. doInvoke relies on loadStation having
 * set the station, which also re-evaluates the enabled state from the proxy's status.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class OutputDialogCommand
  extends Command
{
///////////////////////////////////////////////////////////////////////////
//Constructor
///////////////////////////////////////////////////////////////////////////

  public OutputDialogCommand(BWidget owner)
  {
    super(owner, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.outputDialog");
  }

///////////////////////////////////////////////////////////////////////////
//BAbstractOutputPane
///////////////////////////////////////////////////////////////////////////
  
  public void loadStation(BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }
  
///////////////////////////////////////////////////////////////////////////
//Command
///////////////////////////////////////////////////////////////////////////

  public void checkEnabled()
  {
    // Any known status, including halted or failed, enables the command, so output can be viewed
    // from a station that is not running; only unknown disables it.
    setEnabled(station.getStationStatus() != BStationStatus.unknown);                
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      BStationProxyOutputDialog dlg = new BStationProxyOutputDialog(getOwner(), station);
      // A new dialog is built for each invocation; errors from building or opening it go to the
      // shared error handler.
      dlg.open();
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
  
  private BStationProxy station = null;
}
