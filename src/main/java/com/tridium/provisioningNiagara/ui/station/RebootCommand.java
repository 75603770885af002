/*
 * Reboots the host behind the loaded station proxy after a Yes/No warning, then tells the user the
 * request was sent. loadStation must be called before checkEnabled or invocation, since both read
 * the stored proxy.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

public class RebootCommand
  extends AsyncCommand
{

  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////  
  public RebootCommand(BWidget owner)
  {
    super(owner, lex, "ProvisioningStationDirector.command.reboot");
  }
  
  public void loadStation(BStationProxy stationProxy)
  {
    station = stationProxy;
    checkEnabled();
  }
  

  //////////////////////////////////////////////////////////////////////////
  // Command
  //////////////////////////////////////////////////////////////////////////    
  public void checkEnabled()
  {
    // Enabling depends only on the proxy's reboot flag, not on station status.
    setEnabled(station.getIsRebootEnabled());
  }

  public void doInvokeAsync()
  {
    try
    {
      String dialogTitle    = lex.getText("ProvisioningStationDirector.command.reboot.dlgTitle");
      String dialogMessage  = lex.getText("ProvisioningStationDirector.command.reboot.dlgMessage");            
      // Resolved before the dialog so the follow-up message can be parented to the workbench shell
      // instead of the owner widget.
      BWbShell wbShell = BWbShell.getWbShell(getOwner());
      
      if(BDialog.open(getOwner(), dialogTitle, dialogMessage, BDialog.YES | BDialog.NO, BDialog.WARNING_ICON, (String) null) == BDialog.YES)
      {
        // The notice follows only a rebootHost call that returns; if the call throws, control goes
        // straight to the error handler and no notice appears.
        station.rebootHost();
        
        //notify user command was attempted
        String notifyTitle    = lex.getText("ProvisioningStationDirector.command.reboot.notifyTitle", new Object[] { station.getStationDisplayName() });
        // The notice shows the station's display name in its title and the remote host of the
        // underlying Niagara station in its message.
        String notifyMessage  = lex.getText("ProvisioningStationDirector.command.reboot.notifyMessage", new Object[] { station.getNiagaraStation().getRemoteHost() });
        BDialog.message(wbShell, notifyTitle, notifyMessage);
      }
    }
    catch(Throwable e)
    {
      CommandUtil.error(this, e);
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////  
  
  private BStationProxy station;
  
  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
