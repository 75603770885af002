/*
 * Asks the loaded station to save as an async command, passing the listener given at construction
 * to the proxy's saveStation call. The command starts disabled, and loadStation only stores the
 * proxy. Enabling therefore comes from a separate checkEnabled call, which allows saving only
 * while the station is running.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

public class SaveCommand
  extends AsyncCommand
{ 
  public SaveCommand(BWidget owner, DaemonSessionTaskListener taskListener)
  {
    super(owner, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.saveStation");
    this.taskListener = taskListener;
    setEnabled(false);
  }

  public void loadStation(BStationProxy stationProxy)
  {
    station = stationProxy;
  }
  
  public void checkEnabled()
  {
    setEnabled(station.getStationStatus() == BStationStatus.running);
  }
  
  public void doInvokeAsync()
  {
    try
    {
      station.saveStation(null, taskListener);
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
    }
  }

  
  private BStationProxy station;            
  private DaemonSessionTaskListener taskListener;
}
