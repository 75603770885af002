package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.baja.platform.install.BVersionRelation;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.workbench.BWbShell;

/**
 * CancelUninstallCommand cancels the uninstall of the selected modules.
 * Any module pending uninstall which a kept module depends on has its
 * uninstall cancelled as well.
 * <p>
 * Once all modules are scanned, if any other uninstalls would need
 * to be canceled, then a GUI displays.  If the panel is 'cancelled',
 * no uninstalls are cancelled and the command terminates.  If the dialog is
 * 'ok', then all implicitly cancelled uninstalls are removed.
 */

class CancelUninstallCommand
  extends AsyncCommand
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public CancelUninstallCommand( BWidget owner, SoftwareTableModel tableModel )
  {
    super( owner, lex, "StationSoftwareView.command.cancelUninstallSelected" );
    this.tableModel = tableModel;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  /**
   * Adjust assigned install and uninstalls, before invoking solve
   */
  public void doInvokeAsync()
  {
    // The shell can be null, so every busy call is guarded. exitBusy runs in finally, which keeps
    // the shell from staying busy after an error.
    BWbShell shell = BWbShell.getWbShell(getOwner());

    try
    {
      if ( shell != null )
        shell.enterBusy();

      // find selected rows
      int[] selectedRows = tableModel.getTable().getSelection().getRows();
      // modules pending uninstall, and those whose uninstall is
      // implicitly cancelled by the selection
      TreeSet implicitCancels = new TreeSet();
      // Both sets are local, so if the user declines the dialog the scenario stays untouched even
      // though the cascade has already changed them.
      TreeSet uninstalling = new TreeSet();

      InstallScenario scenario = tableModel.getScenario();
      // put modules currently pending uninstall into a tree set
      String[] modulesToUninstall = scenario.getModulesToUninstall();
      for( int i=0; i<modulesToUninstall.length; i++ )
        uninstalling.add( modulesToUninstall[i] );

      // Each selected module is removed from uninstalling inside cascade. Removing a module that
      // is not pending uninstall does nothing.
      for( int i=0; i<selectedRows.length; i++ )
      {
        BPart entryInstalledPart = tableModel.getCurrentPartAt(selectedRows[i]);
        cascade( entryInstalledPart, scenario.getTargetPlatform(), uninstalling, implicitCancels,
                 tableModel.getInstallableRegistry() );
      }

      // confirm if the uninstall of other modules had to be cancelled too
      if ( ( implicitCancels.size() == 0 ) ||
           ( BDialog.confirm(
             getOwner(),
             lex.getText( "CancelUninstallCommand.alsoCancel.title" ),
             makeAlsoCancelDetailsPane( implicitCancels ),
             BDialog.OK_CANCEL )
             == BDialog.OK ) )
      {
        // Uninstalling is a TreeSet, so the new uninstall list reaches solve in sorted name order.
        String[] newUninstalls = new String[uninstalling.size()];
        uninstalling.toArray( newUninstalls );
        tableModel.setScenario( InstallScenario.solve(
          scenario.getTargetPlatform(),
          null,
          newUninstalls,
          null,
          scenario.getToInstall(),
          tableModel.getInstallableRegistry()
        ) );
      }
    }
    catch( Throwable e )
    {
      CommandUtil.error( this, e );
    }
    finally
    {
      if ( shell != null )
        shell.exitBusy();
    }
  }

  /**
   * Removes the module from the pending uninstalls and recursively
   * cancels the uninstall of any pending module it depends on.
   * @param modulePart
   * @param platform
   * @param uninstallingModules
   * @param alsoCancelTree
   * @param installableRegistry
   * @throws Exception
   */
  private void cascade(
    BPart modulePart,
    BDaemonPlatform platform,
    Set uninstallingModules,
    Set alsoCancelTree,
    InstallableRegistry installableRegistry )
    throws Exception
  {
    // remove the module from pending list
    uninstallingModules.remove( modulePart.getPartName() );
    //get the installable record
    BInstallable installable;
    // The exact version is looked up first in the table's registry. If that fails, any version of
    // the module is looked up by name in the local registry. If neither knows the module, its
    // dependencies cannot be followed.
    if ( ( installable =
           installableRegistry.findInstallable(
             BDependency.forPart(
               modulePart, BVersionRelation.exact ), null ) ) == null )
      installable = LocalInstallableRegistry.getInstance().findInstallable(
        BDependency.forModule( modulePart.getPartName() ), null );
    // if the installable is known (available or locally found)
    if ( installable != null )
    {
      BDependency[] dependencies = installable.getAllDependencies();
      for( int i=0; i<dependencies.length; i++ )
      {
        // Only module dependencies that are still pending uninstall are cascaded. A kept module
        // must not lose a module it needs.
        if ( dependencies[i].getPartTypeSpec().equals(
               BModulePart.TYPE.getTypeSpec() )
             && uninstallingModules.contains(
               dependencies[i].getPartName() ) )
        {
          String dependantModule = dependencies[i].getPartName();
          // The selected module itself is never added here; only the modules it pulls back in are
          // shown for confirmation.
          alsoCancelTree.add( dependantModule );
          // recurse into the modules this module depends on
          cascade(
            platform.getPart(
              dependantModule, BModulePart.TYPE.getTypeSpec() ),
            platform, uninstallingModules, alsoCancelTree,
            installableRegistry);
        }
      }
    }
  }

  private BWidget makeAlsoCancelDetailsPane( Set alsoCancelTree )
  {
    BIndentPane pane = new BIndentPane();
    pane.add(
      LexiconText.make( "provisioningNiagara",
                        "CancelUninstallCommand.alsoCancel.heading" ) );
    pane.indent();
    Iterator it = alsoCancelTree.iterator();
    while( it.hasNext() )
    {
      // Entries are module names, listed in sorted order.
      pane.add( it.next().toString() );
    }
    pane.unindent();
    BScrollPane scrollPane = new BScrollPane( new BBorderPane( pane, 5, 5, 5, 5 ) );
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    scrollPane.setBorderPolicy( BScrollBarPolicy.asNeeded );

    BConstrainedPane constrained = new BConstrainedPane( scrollPane );
    constrained.setFixedSize( 275, 160 );

    return new BEdgePane( null, null, null, null, constrained );
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private SoftwareTableModel tableModel;

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("provisioningNiagara");

}
