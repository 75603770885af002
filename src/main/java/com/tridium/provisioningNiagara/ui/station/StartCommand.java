package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class StartCommand
  extends Command
{
    
  public StartCommand(BWidget owner, BStationProxyOutputPane outputPane)
  {
    super(owner, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.startStation");
    this.outputPane = outputPane;
    // Stays disabled until loadStation; checkEnabled dereferences the station, so it must not run
    // before a station is loaded.
    setEnabled(false);
  }
  
  public void loadStation(BStationProxy stationProxy)
  {
    station = stationProxy;
    checkEnabled();
  }
  

  /**
   * Disable the command while the station is running, starting or stopping;
   * if restart is not enabled, also while it is halted or failed
   */
  public void checkEnabled()
  {
    if(station.getIsRestartEnabled())                                        
    {
      // With restart enabled, a halted or failed station may be started again.
      setEnabled(station.getStationStatus()!= BStationStatus.running &&
        station.getStationStatus()!= BStationStatus.starting &&
        station.getStationStatus()!= BStationStatus.stopping );
    }
    else                                                                     
    {
      setEnabled(station.getStationStatus() != BStationStatus.running &&
        station.getStationStatus() != BStationStatus.halted &&
        station.getStationStatus() != BStationStatus.failed &&
        station.getStationStatus() != BStationStatus.starting &&
        station.getStationStatus() != BStationStatus.stopping);
    }
  }
  

  /**
   * tell the station to start.  If an output pane is attached, its updates
   * are stopped before the start and reloaded afterwards.
   */
  public CommandArtifact doInvoke()
  {
    BWidgetShell shell = getOwner().getShell();
    try
    {
      // Every enterBusy is matched by the exitBusy in the outer finally, whatever the start does.
      if (shell != null) { shell.enterBusy(); }

      if (outputPane != null)
      {
        
        //stop the updates on the output pane before starting the station
        outputPane.stopUpdates();
        try
        {
          station.startStation();
        }
        finally
        {
          // Runs in a finally block so the pane resumes even when the start throws.
          outputPane.load();
        }
      }
      else
      {
        station.startStation();
      }
    }
    catch(Throwable e)
    {
      // Errors are shown to the user rather than propagated; the command returns no artifact
      // either way.
      CommandUtil.error(this, e);
      return null;
    }
    finally
    {
      if (shell != null) { shell.exitBusy(); }
    }
    return null;
  }

  
  private BStationProxyOutputPane outputPane;
  private BStationProxy station = null;
}
