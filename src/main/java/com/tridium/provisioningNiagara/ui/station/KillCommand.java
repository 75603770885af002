/*
 * Kills the loaded station as an asynchronous command. It asks for confirmation in a yes/no
 * warning dialog, then calls killStation with the shared daemon task listener while the owner's
 * shell shows busy. The command is enabled only while the station is running, starting or
 * stopping.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.Lexicon;

public class KillCommand
  extends AsyncCommand
{
  public KillCommand(BWidget owner, DaemonSessionTaskListener taskListener)
  {
    super(owner, lex, "ProvisioningStationDirector.command.killStation");
    // Stays disabled until loadStation, because checkEnabled reads the station field.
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
    // Unlike stop, kill also covers the starting and stopping states, in which a station may not
    // respond to a normal stop.
    setEnabled(station.getStationStatus() == BStationStatus.running || 
      station.getStationStatus() == BStationStatus.starting || 
      station.getStationStatus() == BStationStatus.stopping);
  }
    
  public void doInvokeAsync()
  {
    try
    {
      String title = lex.getText("ProvisioningStationDirector.command.killStation.dlgTitle",
            new String[] {station.getStationDisplayName()});
      String message = lex.getText("ProvisioningStationDirector.command.killStation.dlgMessage",
            new String[] {station.getStationDisplayName()});

      // Only YES goes on; NO or closing the dialog does nothing.
      if (BDialog.open(getOwner(), title, message, BDialog.YES_NO, BDialog.WARNING_ICON, (String) null) == BDialog.YES)
      {      
        BWidgetShell shell = getOwner().getShell();
        // The busy state is entered only when the owner has a shell. The finally block always
        // leaves it, even if killStation throws.
        try
        {
          if (shell != null)
            shell.enterBusy();
          station.killStation(null, taskListener);
        }
        finally
        {
          if (shell != null)
            shell.exitBusy();
        }
      }
    }
    catch (Throwable t)
    {
      // Any failure, including one while building the dialog text, is reported through CommandUtil
      // and is not propagated.
      CommandUtil.error(this, t);
    }
  }

  private BStationProxy station;
  private DaemonSessionTaskListener taskListener;

  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
