package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.DependencyMap;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.baja.sys.BajaRuntimeException;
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
 * CancelInstallCommand cancels the installation of selected installables.
 * The command examines the dependencies of the assigned installables
 * to determine what parts depend on the parts in the selections.  If a part
 * is to be cancelled for install, then any other assigned installable which
 * depends on it, and whose dependency the target platform does not already
 * meet, has its installation cancelled as well.
 * <p>
 * Once all installables are scanned, if any other installations would need
 * to be canceled, then a GUI displays.  If the panel is 'cancelled',
 * no install's are cancelled and the command terminates.  If the dialog is
 * 'ok', then all implicitly cancelled installables are unselected.
 */

public class CancelInstallCommand
  extends AsyncCommand
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static CancelInstallCommand makeCancelInstall(BWidget owner, SoftwareTableModel tableModel )
  {
    // Each factory differs only in the lexicon key, which supplies the command's label; all four
    // run the same cancel logic.
    return new CancelInstallCommand( owner, tableModel, "StationSoftwareView.command.cancelInstallSelected" );
  }

  public static CancelInstallCommand makeCancelReinstall(BWidget owner, SoftwareTableModel tableModel )
  {
    return new CancelInstallCommand( owner, tableModel, "StationSoftwareView.command.cancelReinstallSelected" );
  }

  public static CancelInstallCommand makeCancelUpgrade(BWidget owner, SoftwareTableModel tableModel )
  {
    return new CancelInstallCommand( owner, tableModel, "StationSoftwareView.command.cancelUpgradeSelected" );
  }

  public static CancelInstallCommand makeCancelDowngrade(BWidget owner, SoftwareTableModel tableModel )
  {
    return new CancelInstallCommand( owner, tableModel, "StationSoftwareView.command.cancelDowngradeSelected" );
  }

  /**
   * The name must be a key in the provisioningNiagara lexicon, because it is resolved through lex.
   */
  protected CancelInstallCommand( BWidget owner, SoftwareTableModel tableModel, String name )
  {
    super( owner, lex, name );
    this.tableModel = tableModel;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  public static void cancelInstall( BWidget owner, SoftwareTableModel tableModel, int[] selectedRows )
  {
    // The shell can be null, for example when the owner is not hosted in a workbench shell, so
    // every busy call below is guarded.
    BWbShell shell = BWbShell.getWbShell(owner);

    try
    {
      if ( shell != null )
        shell.enterBusy();

      // installables currently assigned for install
      BInstallable[] assignedInstalls = tableModel.getScenario().getToInstall();

      // dependencies of every installable assigned for install
      DependencyMap assignedInstallDependencies = new DependencyMap();
      // map of installed part specs to corresponding installable
      TreeMap assignedInstallMap = new TreeMap();

      // load the tree map and dependencies with everything
      for ( int i=0; i<assignedInstalls.length; i++ )
      {
        // Installables are keyed by part spec, so a later installable with the same spec replaces
        // an earlier one. The cascade uses this map to get from a dependant spec back to its
        // installable.
        assignedInstallMap.put( assignedInstalls[i].getPartSpec(), assignedInstalls[i] );
        BDependency[] dependencies = assignedInstalls[i].getAllDependencies();
        for( int j=0; j<dependencies.length; j++ )
          assignedInstallDependencies.addDependency( assignedInstalls[i].getPartSpec(), dependencies[j] );
      }
      // part specs to be cancelled during this pass
      TreeSet selectedInstalls = new TreeSet();
      TreeSet implicitCancels = new TreeSet();
      // All explicit selections are collected before any cascading starts. A selected part that
      // also depends on another selected part is then skipped by the cascade and never listed as
      // an implicit cancel.
      for( int i=0; i<selectedRows.length; i++ )
      {
        selectedInstalls.add( tableModel.getInstallableAt( selectedRows[i] ).getPartSpec() );
      }

      // for each selected part, discover and flag any dependent part is also to be cancelled.
      for( int i=0; i<selectedRows.length; i++ )
      {
        BInstallable installable = tableModel.getInstallableAt( selectedRows[i] );
        // An installable with no part has nothing that others can depend on, so it is not
        // cascaded.
        BPart installedPart = (BPart)installable.getPart();
        if ( installedPart != null )
          cascadeDepCancels(
            assignedInstallDependencies,
            installedPart,
            tableModel.getScenario().getTargetPlatform(),
            selectedInstalls,
            implicitCancels,
            assignedInstallMap
          );
      }

      // Perhaps display GUI if any implicitCancels TreeSet is set.
      // if not, or if the user accepts the implicitly cancelled, then
      // continue with the cancellations of the selected parts and
      // implicitly cancelled.
      // If not, or the user cancels the cancels then do nothing
      if ( ( implicitCancels.size() == 0 ) || // nothing to do.
           ( BDialog.confirm( owner,
                         lex.getText( "CancelInstallCommand.alsoCancel.title" ),
                              makeAlsoCancelDetailsPane(
                                 implicitCancels,
                                 assignedInstallMap
                              ),
                              BDialog.OK_CANCEL ) == BDialog.OK ) )
      {
        // Each cancelled spec is expected to match exactly one assigned install. For example, 5
        // assigned with 2 cancelled leaves 3 slots, which the loop below fills in order.
        BInstallable[] newInstalls = new BInstallable[ assignedInstalls.length - selectedInstalls.size() ];
        int count = 0;
        for ( int i=0; i<assignedInstalls.length; i++ )
        {
          if ( !selectedInstalls.contains( assignedInstalls[i].getPartSpec() ) )
            newInstalls[count++] = assignedInstalls[i];
        }
        // set the new model
        tableModel.setScenario( InstallScenario.solve(
          tableModel.getScenario().getTargetPlatform(),
          null,
          tableModel.getScenario().getModulesToUninstall(),
          null,
          newInstalls,
          tableModel.getInstallableRegistry()
        ) );
      }
    }
    catch( RuntimeException e )
    {
      // Runtime exceptions are rethrown unchanged so they are not wrapped twice. Only checked
      // exceptions are wrapped below, since this method declares none.
      throw e;
    }
    catch( Exception e )
    {
      throw new BajaRuntimeException( e );
    }
    finally
    {
      if ( shell != null )
        shell.exitBusy();
    }
  }

  /**
   * Adjust assigned install and uninstalls, before invoking solve
   */
  public void doInvokeAsync()
  {
    try
    {
      // Errors are reported through CommandUtil rather than thrown, because this runs
      // asynchronously with no caller to catch them.
      cancelInstall( getOwner(), tableModel, tableModel.getTable().getSelection().getRows() );
    }
    catch( Throwable e )
    {
      CommandUtil.error( this, e );
    }
  }

  /**
   * Recursively flags assigned installs that depend on installedPart. A dependant is flagged only
   * if the target platform does not already meet its dependency. If the platform already satisfies
   * it, the dependant can still install without the cancelled part. Both sets are changed in
   * place.
   */
  private static void cascadeDepCancels(
    DependencyMap assignedInstallDependencies,
    BPart installedPart,
    BDaemonPlatform daemonPlatform,
    Set selectedInstalls,
    Set implicitCancels,
    Map assignedInstallMap )
  {
    if ( installedPart == null )
      return;

    // parts which depend on this part
    Map dependantInstallMap = assignedInstallDependencies.getDependenciesOn( installedPart );

    if ( dependantInstallMap == null )
      return;

    // scan map, find all keys whos dependency is unmet and not currently cancelled
    Iterator iter = dependantInstallMap.keySet().iterator();
    Object key;
    while ( iter.hasNext() )
    {
      key = iter.next();
      // Skipping specs that are already cancelled, whether selected or cascaded, keeps any spec
      // from being visited twice. This also ends the recursion when dependencies form a cycle.
      if ( selectedInstalls.contains(key) )
        continue;
      BDependency dependency = (BDependency)dependantInstallMap.get(key);
      if ( !daemonPlatform.meets( dependency ) )
      {
        // The spec is marked before recursing, so the recursive call sees it as cancelled.
        selectedInstalls.add( key );
        implicitCancels.add( key );
        cascadeDepCancels( assignedInstallDependencies,
          ((BInstallable)assignedInstallMap.get(key)).getPart(),
          daemonPlatform,
          selectedInstalls,
          implicitCancels,
          assignedInstallMap );
      }
    }
  }

  /**
   * Every spec in alsoCancelTree must be a key of installables, or the cast below fails on null.
   * Names are listed in the TreeSet's sorted spec order.
   */
  private static BWidget makeAlsoCancelDetailsPane( Set alsoCancelTree, Map installables )
  {
    BIndentPane pane = new BIndentPane();
    pane.add(
      LexiconText.make( "provisioningNiagara",
                        "CancelInstallCommand.alsoCancel.heading" ) );
    pane.indent();
    Iterator it = alsoCancelTree.iterator();
    Object spec;
    while( it.hasNext() )
    {
      spec = it.next();
      pane.add(
        ((BInstallable)installables.get( spec )).getInstallableFileName() );
    }
    pane.unindent();
    BScrollPane scrollPane = new BScrollPane( new BBorderPane( pane, 5, 5, 5, 5 ) );
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    scrollPane.setBorderPolicy( BScrollBarPolicy.asNeeded );

    BConstrainedPane constrained = new BConstrainedPane( scrollPane );
    // The fixed 275 by 160 size keeps a long list from growing the dialog; the scroll pane takes
    // up the overflow.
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
