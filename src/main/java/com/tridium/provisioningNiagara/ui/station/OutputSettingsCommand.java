/*
 * Lets the user edit the loaded station's two log buffer sizes in a modal OK/Cancel dialog and
 * applies them on OK. Each integer editor is preloaded from the proxy's current value. On OK both
 * values are written to the proxy's properties and then updateLogBufferSize is called. loadStation
 * must run before checkEnabled or invocation, since both read the stored proxy.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.platform.BStationStatus;
import javax.baja.sys.BInteger;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

public class OutputSettingsCommand
  extends Command
{
///////////////////////////////////////////////////////////////////////////
//Constructors
///////////////////////////////////////////////////////////////////////////
  public OutputSettingsCommand(BWidget owner)
  {
    super(owner, lex, "ProvisioningStationDirector.command.outputSettings");
  }
  
///////////////////////////////////////////////////////////////////////////
//BAbstractOutputPane
///////////////////////////////////////////////////////////////////////////
  
  public void loadStation(BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }
  
///////////////////////////////////////////////////////////////////////////
//Command
///////////////////////////////////////////////////////////////////////////

  public void checkEnabled()
  {
    // Only an unknown status disables editing; any other status allows the settings to be changed.
    setEnabled(station.getStationStatus() != BStationStatus.unknown);
  }

  public CommandArtifact doInvoke()
  {
    try
    {
      // A two-column grid, matching the label and editor pairs added below.
      BGridPane outputSettingsPane = new BGridPane(2);
     
      BIntegerFE propertyFEBLogBufferSize = new BIntegerFE();
      propertyFEBLogBufferSize.loadValue(BInteger.make(station.getLogBufferSize()));
      
      BIntegerFE propertyFEBLogBufferFileSize = new BIntegerFE();
      propertyFEBLogBufferFileSize.loadValue(BInteger.make(station.getLogBufferFileSize()));
      
      // The labels are looked up in the platDaemon lexicon, unlike the dialog title, which comes
      // from this module's provisioningNiagara lexicon.
      LabelUtil.addLabelWidgetPair(outputSettingsPane,
        LexiconText.make("platDaemon", "ProvisioningStationDirector.command.outputSettings.logBufferSize"),
        propertyFEBLogBufferSize);
      LabelUtil.addLabelWidgetPair(outputSettingsPane,
        LexiconText.make("platDaemon", "ProvisioningStationDirector.command.outputSettings.logBufferFileSize"),
        propertyFEBLogBufferFileSize);
      if(BDialog.open(getOwner(),
        lex.getText("ProvisioningStationDirector.command.outputSettings.dlgTitle"),
        outputSettingsPane,
        BDialog.OK | BDialog.CANCEL) == BDialog.OK)
      {
        // Both properties are set before updateLogBufferSize runs, so it sees the new pair; Cancel
        // leaves the proxy unchanged.
        station.set(BStationProxy.logBufferSize, (BInteger)propertyFEBLogBufferSize.saveValue());
        station.set(BStationProxy.logBufferFileSize, (BInteger)propertyFEBLogBufferFileSize.saveValue());
        station.updateLogBufferSize();
      }
    }
    catch(Throwable e)
    {
      // Failures while building the editors, in the dialog or while saving are reported by the
      // shared error handler.
      CommandUtil.error(this, e);
    }
    return null;
  }

///////////////////////////////////////////////////////////////////////////
//Attributes
///////////////////////////////////////////////////////////////////////////
  
  private BStationProxy station;
  
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
