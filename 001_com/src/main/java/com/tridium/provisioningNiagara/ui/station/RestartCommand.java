/*
 * Restarts the loaded station through its proxy after the user answers Yes. The command starts
 * disabled. loadStation must come first, since checkEnabled and doInvokeAsync both use the stored
 * proxy.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

public class RestartCommand
  extends AsyncCommand
{
    
  public RestartCommand(BWidget owner, BStationProxyOutputPane outputPane)
  {
    super(owner, lex, "ProvisioningStationDirector.command.restartStation");
    setEnabled(false);
  }

  
  public void loadStation(BStationProxy stationProxy)
  {
    station = stationProxy;
    checkEnabled();
  }
  

  /**
   * If the host is not accepting messages, then we can't restart the station either.
   */
  public void checkEnabled()
  {
    // All three must hold: restart is allowed for this station, the status is exactly running, and
    // the host accepts messages. A starting or stopping station keeps the command disabled.
    setEnabled(station.getIsRestartEnabled() && station.getStationStatus() == BStationStatus.running && station.getIsAcceptingMessages());
  }
  
  
  public void doInvokeAsync()
  {
    try
    {
      String dialogTitle    =
        lex.getText("ProvisioningStationDirector.command.restartStation.dlgTitle",
          new String[] {station.getStationDisplayName()});
      String dialogMessage  =
        lex.getText("ProvisioningStationDirector.command.restartStation.dlgMessage",
          new String[] {station.getStationDisplayName()});
      
      int answer = BDialog.open(getOwner(), dialogTitle, dialogMessage, BDialog.YES | BDialog.NO, BDialog.WARNING_ICON, (String) null);
      
      // Any answer other than Yes leaves the station untouched.
      if(answer == BDialog.YES){
      
        station.restartStation();
      }
    }
    catch(Throwable e)
    {
      // Errors from the lexicon, dialog or restart call are reported by the shared command error
      // handler.
      CommandUtil.error(this, e);
    }
  }

  

  
  private BStationProxy station;
  
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
