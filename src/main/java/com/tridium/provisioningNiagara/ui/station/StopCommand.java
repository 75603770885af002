/*
 * Stops the loaded station as an asynchronous command. After a yes/no warning dialog naming the
 * station, it calls stopStation with the daemon task listener shared with the director view. It is
 * enabled only while the station is running and accepting messages.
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

/**
 * StopCommand
 *
 */
public class StopCommand
  extends AsyncCommand
{
  public StopCommand(BWidget owner, DaemonSessionTaskListener taskListener)
  {
    super(owner, lex, "ProvisioningStationDirector.command.stopStation");
    // Starts disabled, because checkEnabled needs a station from loadStation.
    setEnabled(false);
    this.taskListener = taskListener;
  }
  
  public void loadStation(BStationProxy value)
  {
    station = value;
    checkEnabled();
  }
  
  public void checkEnabled()
  {
    // Both conditions are required. A station that is starting or stopping leaves stop disabled,
    // and kill is the command available in those states.
    setEnabled(station.getIsAcceptingMessages() && station.getStationStatus() == BStationStatus.running);
  }
   
  public void doInvokeAsync()
  {
    try
    {
      String title = lex.getText("ProvisioningStationDirector.command.stopStation.dlgTitle",
            new String[] {station.getStationDisplayName()});
      String message = lex.getText("ProvisioningStationDirector.command.stopStation.dlgMessage",
            new String[] {station.getStationDisplayName()});

      if (BDialog.open(getOwner(), title, message, BDialog.YES_NO, BDialog.WARNING_ICON, (String) null) == BDialog.YES)
      {      
        // The shared task listener receives the progress of the stop task.
        station.stopStation(null, taskListener);
      }
    }
    catch (Throwable t)
    {
      // Failures are shown through CommandUtil and are not thrown to the caller.
      CommandUtil.error(this, t);
    }
  }

  private BStationProxy station = null;
  private DaemonSessionTaskListener taskListener;

  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
