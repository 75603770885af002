/*
 * Adds one chosen installable to the table model's install scenario and solves again. The solve
 * uses the object returned by newCopy with latestOnly cleared, and runs against
 * LocalInstallableRegistry instead of the model's registry. The outcome branches mirror
 * InstallCommand.install, but this class checks getUnmeetableDependencies and their isUnsolvable
 * flag instead of canSolveWith. Before any committed scenario is set on the model, its latestOnly
 * flag is set back to true. The dialogs come from InstallCommand's static builders.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.SolutionParameters;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import java.util.TreeMap;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * InstallVersionCommand adds a specific version of an installable
 * to the install scenario.
 */

public class InstallVersionCommand
  extends AsyncCommand
{
  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////

  public InstallVersionCommand( SoftwareTableModel tableModel, BInstallable installable )
  {
    // The command text comes from the lexicon key with the installable's version as its argument.
    // The remaining AsyncCommand arguments are null.
    super(
      tableModel.getTable(), lex.getText( "StationSoftwareView.status.install", new Object[] { installable.getVersion() } ),
      null, null, null
    );
    this.tableModel = tableModel;
    this.installable = installable;
  }

  ////////////////////////////////////////////////////////////////
  // Command
  ////////////////////////////////////////////////////////////////

  /**
   * Adjust assigned install and uninstalls, before invoking solve
   */
  public void doInvokeAsync()
  {
    try
    {
      BWbShell shell = BWbShell.getWbShell(getOwner());

      try
      {
        if ( shell != null )
          shell.enterBusy();
          
        // This is the same merge as InstallCommand.install. The chosen installable is put last, so
        // it replaces any assigned installable with the same part spec.
        TreeMap map = new TreeMap();
        BInstallable[] installables = tableModel.getScenario().getToInstall();
        for ( int i=0; i<installables.length; i++ )
        {
          map.put( installables[i].getPart().getPartSpec(), installables[i] );
        }
        map.put( installable.getPart().getPartSpec(), installable );
        BInstallable[] allInstalls = new BInstallable[map.size()];
        map.values().toArray( allInstalls );
        // latestOnly is changed on the object returned by newCopy, not on the parameters object
        // held by the model's current scenario.
        SolutionParameters params = tableModel.getScenario().getSolutionParameters().newCopy();
        params.latestOnly = false;
        
        // verify there are no installable errors with new targeted version
        InstallScenario scenario = InstallScenario.solve(
          tableModel.getScenario().getTargetPlatform(),
          tableModel.getScenario().getModulesToUninstall(),
          null,
          allInstalls,
          params,
          LocalInstallableRegistry.getInstance()
        );

        final boolean interactive = true;
        // Excluded installables are checked first, and the scenario is not committed.
        if ( scenario.getExcludedInstallables().length > 0 )
        {
          if ( interactive )
          {
            BDialog.error( getOwner(),
              lex.getText( "InstallCommand.excluded.title" ),
              lex.getText( "InstallCommand.excluded.message" ) );
          }
        }
        else if ( scenario.getUnmeetableDependencies().length > 0 )
        {
          UnmeetableDependency[] dependencies = scenario.getUnmeetableDependencies();
          // One unsolvable unmeetable dependency is enough to show the commissioning message
          // instead of the unmet-dependency list.
          boolean unsolvable = false;
          for ( int i=0; i<dependencies.length; i++ )
          {
            if ( dependencies[i].isUnsolvable )
              unsolvable = true;
          }
          if ( unsolvable )
          {
            if ( interactive )
            {
              BDialog.error( getOwner(),
                lex.getText( "InstallCommand.mustCommission.title" ),
                lex.getText( "InstallCommand.mustCommission.message" ) );
            }
            else // non-interactive
            {
              scenario.getSolutionParameters().latestOnly = true;
              tableModel.setScenario( scenario );
            }
          }
          else if ( interactive )
            BDialog.error( getOwner(),
              lex.getText( "InstallCommand.unmet.title" ),
              InstallCommand.makeUnmetDialog( scenario ) );
        }
        else
        {
          if ( interactive )
          { // display the additional installables the solution requires
            // The merged map is passed so the dialog lists only installables the solution adds
            // beyond the chosen and assigned ones.
            BWidget alsoInstall = InstallCommand.makeAlsoInstallDialog( map, scenario );
            if (  alsoInstall == null ||
                  BDialog.confirm(
                    getOwner(),
                    lex.getText( "InstallCommand.alsoInstall.title" ),
                    alsoInstall,
                    BDialog.OK_CANCEL
                  ) == BDialog.OK )
            {
              // latestOnly is restored on the committed scenario's parameters. Later solves, such
              // as InstallCommand.install passing getSolutionParameters, therefore start with it
              // set.
              scenario.getSolutionParameters().latestOnly = true;
              tableModel.setScenario( scenario );
            }
          }
          else // non-interactive
          {
            scenario.getSolutionParameters().latestOnly = true;
            tableModel.setScenario( scenario );
          }
        }
      }
      finally
      {
        // This inner finally runs before the outer catch, so busy state is already exited when an
        // error is reported.
        if ( shell != null )
          shell.exitBusy();
      }
    }
    catch( Throwable e )
    {
      CommandUtil.error( this, e );
    }
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  protected SoftwareTableModel tableModel;
  protected BInstallable installable;
  
  ////////////////////////////////////////////////////////////////
  // Statics
  ////////////////////////////////////////////////////////////////

  public static Lexicon lex = Lexicon.make("provisioningNiagara");
  
}
