/*
 * Restores the software table model's install scenario through resetScenario while the workbench
 * shell shows busy.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * ResetCommand resets the install scenario of the software table model.
 */

public class ResetCommand
  extends AsyncCommand
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public ResetCommand( BWidget owner, SoftwareTableModel tableModel )
  {
    // The lexicon key names the command. The lexicon is made per construction rather than held in
    // a static field.
    super( owner, Lexicon.make("provisioningNiagara"), "StationSoftwareView.command.reset" );
    this.tableModel = tableModel;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  public void doInvokeAsync()
  {
    // When there is no workbench shell, the reset runs without busy state.
    BWbShell shell = BWbShell.getWbShell(getOwner());

    try
    {
      if ( shell != null )
        shell.enterBusy();

      tableModel.resetScenario();
    }
    catch( Throwable e )
    {
      // Any Throwable from resetScenario is reported rather than propagated. The finally block
      // still exits busy state.
      CommandUtil.error( this, e );
    }
    finally
    {
      if ( shell != null )
        shell.exitBusy();
    }
  }

////////////////////////////////////////////////////////////////
// Attribues
////////////////////////////////////////////////////////////////

  private SoftwareTableModel tableModel;
}
