/*
 * Stops the loaded station after a Yes confirmation, as an async command. loadStation must precede
 * checkEnabled and invocation. The listener given at construction is passed to the proxy's
 * stopStation call.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

public class StopCommand
  extends AsyncCommand
{
    
  public StopCommand(BWidget owner, DaemonSessionTaskListener taskListener)
  {
    super(owner, lex, "ProvisioningStationDirector.command.stopStation");
    // Disabled until loadStation evaluates the station's state.
    setEnabled(false);
    this.taskListener = taskListener;
  }

  
  public void loadStation(BStationProxy stationProxy)
  {
    station = stationProxy;
    checkEnabled();
  }
  

  /**
   * Enable command if the station is running and accepting messages
   */
  public void checkEnabled()
  {
    // Unlike kill, stop needs a fully running station whose host accepts messages, so a starting
    // or stopping station disables it.
    setEnabled(station.getIsAcceptingMessages() && station.getStationStatus() == BStationStatus.running);
  }
  

  /**
   * stop the station
   * 
   * @see com.tridium.platform.ui.util.AsyncCommand#doInvokeAsync()
   */
  public void doInvokeAsync()
  {
    try
    {
      String dialogTitle    =
        lex.getText("ProvisioningStationDirector.command.stopStation.dlgTitle", new String[] {station.getStationDisplayName()});
      String dialogMessage  = lex.getText("ProvisioningStationDirector.command.stopStation.dlgMessage", new String[] {station.getStationDisplayName()});
      
      int answer = BDialog.open(getOwner(), dialogTitle, dialogMessage, BDialog.YES | BDialog.NO, BDialog.WARNING_ICON, (String) null);
      // Only a Yes answer sends the stop request; any other answer ends the command quietly.
      if(answer == BDialog.YES){
        station.stopStation(null, taskListener);
      }
    }
    catch(Throwable e)
    {
      // Failures from any step are reported through the shared error handler.
      CommandUtil.error(this, e);
    }
  }

  

  
  private BStationProxy station = null;       
  private DaemonSessionTaskListener taskListener;
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
