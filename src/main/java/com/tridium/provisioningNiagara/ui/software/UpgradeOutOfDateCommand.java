/*
 * Asynchronous command that clears the selection in the software table. It then replaces the
 * model's install scenario with the one InstallScenario.upgradeOutOfDate builds from the current
 * scenario and the model's installable registry. Any failure is reported through CommandUtil.error
 * and not thrown.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.InstallScenario;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

public class UpgradeOutOfDateCommand    
  extends AsyncCommand
{     
  public UpgradeOutOfDateCommand(BWidget target, SoftwareTableModel model) {      
    super(target, Lexicon.make("provisioningNiagara"), "StationSoftwareView.command.upgradeOOD");
    tableModel = model; 
  }
  
  public void doInvokeAsync()                                 
  { try 
    { 
      tableModel.getTable().getSelection().deselectAll(); 
      tableModel.setScenario(InstallScenario.upgradeOutOfDate(tableModel.getScenario(), tableModel.getInstallableRegistry()));
    }                        
    catch(Throwable t) { CommandUtil.error(this, t); }
  }                               
  
                                                   
  /**
   * Supplies the table, the current scenario and the registry, and receives the new scenario.
   */
  private SoftwareTableModel tableModel; 

}
