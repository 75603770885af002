/*
 * Asks the loaded station proxy to dump its threads, keeping the owner's shell busy while the call
 * runs. It can be built with a proxy, which is loaded at once, or without one. Without one,
 * loadStation must be called before checkEnabled or invocation.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class DumpThreadCommand
  extends Command
{

  public DumpThreadCommand(BWidget owner, BStationProxy stationProxy)
  {
    this(owner);
    loadStation(stationProxy);
  }
    
  public DumpThreadCommand(BWidget owner)
  {
    super(owner, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.dumpThread");
    setEnabled(false);
  }

  public void loadStation(BStationProxy stationProxy)
  {
    station = stationProxy;
    checkEnabled();
  }
  

  /**
   * if the station's status is running, stopping or starting then enable this command
   */
  public void checkEnabled()
  {
    // Thread dumps are offered only for a station that is running, starting or stopping.
    setEnabled(station.getStationStatus() == BStationStatus.running ||
               station.getStationStatus() == BStationStatus.stopping ||
               station.getStationStatus() == BStationStatus.starting);
  }
  

  /**
   * Dumps the station's threads.
   */
  public CommandArtifact doInvoke()
  {
    BWidgetShell shell = getOwner().getShell();
    try
    {
      if (shell != null) { shell.enterBusy(); }
      station.dumpThreads();
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
      return null;
    }
    finally
    {
      // Runs on both the normal and the error path, so the busy state is cleared even when the
      // dump fails.
      if (shell != null) { shell.exitBusy(); }
    }
    return null;
  }

  private BStationProxy station;
}
