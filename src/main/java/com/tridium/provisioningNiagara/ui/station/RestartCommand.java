/*
 * Restarts the loaded station as an asynchronous command, after a yes/no warning dialog naming the
 * station. It is enabled only when restart is allowed, the station is running and the station is
 * accepting messages.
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
  public RestartCommand(BWidget owner, BStationProxyOutputPane pOutputPane)
  {
    super(owner, lex, "ProvisioningStationDirector.command.restartStation");
    // Disabled until loadStation supplies a station for checkEnabled.
    setEnabled(false);
  }
  
  public void loadStation(BStationProxy value)
  {
    station = value;
    checkEnabled();
  }
  
  public void checkEnabled()
  {
    // All three conditions must hold. For example, a running station that is not accepting
    // messages keeps the command disabled.
    setEnabled(station.getIsRestartEnabled() && station.getStationStatus() == BStationStatus.running && station.getIsAcceptingMessages());
  }
   
  public void doInvokeAsync()
  {
    try
    {
      String title = lex.getText("ProvisioningStationDirector.command.restartStation.dlgTitle",
            new String[] {station.getStationDisplayName()});
      String message = lex.getText("ProvisioningStationDirector.command.restartStation.dlgMessage",
            new String[] {station.getStationDisplayName()});

      if (BDialog.open(getOwner(), title, message, BDialog.YES_NO, BDialog.WARNING_ICON, (String) null) == BDialog.YES)
      {      
        // Called with no task listener, unlike stop and kill.
        station.restartStation();
      }
    }
    catch (Throwable t)
    {
      // Errors from the dialog or the restart are reported through CommandUtil.
      CommandUtil.error(this, t);
    }
  }

  private BStationProxy station;

  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
