/*
 * Adds the installables in the selected table rows to the table model's current install scenario,
 * solves it again, and then either commits the result to the model or explains why it was not
 * committed. install merges the installables already assigned with the selection, keyed by part
 * spec, and calls InstallScenario.solve. It then branches on excluded installables, unmet
 * dependencies, or a clean solution. In interactive mode each outcome shows a dialog.
 * Non-interactive calls commit a clean solution, and also a solution whose unmet dependencies
 * include one the solvers cannot handle. InstallVersionCommand reuses both static dialog builders.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Map;
import java.util.TreeMap;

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
 * InstallCommand adds the selected installables to the install scenario.
 */

public class InstallCommand
  extends AsyncCommand
{
  ////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
 public static InstallCommand makeInstall( BWidget owner, SoftwareTableModel tableModel )
  {
    return new InstallCommand( owner, tableModel, "StationSoftwareView.command.installSelected" );
  }

  public static InstallCommand makeReinstall( BWidget owner, SoftwareTableModel tableModel )
  {
    return new InstallCommand( owner, tableModel, "StationSoftwareView.command.reinstallSelected" );
  }
  public static InstallCommand makeUpgrade( BWidget owner, SoftwareTableModel tableModel )
  {
    return new InstallCommand( owner, tableModel, "StationSoftwareView.command.upgradeSelected" );
  }

  public static InstallCommand makeDowngrade( BWidget owner, SoftwareTableModel tableModel )
  {
    return new InstallCommand( owner, tableModel, "StationSoftwareView.command.downgradeSelected" );
  }
 
 
  /**
   * The four factories above differ only in the lexicon key passed as name, so install, reinstall,
   * upgrade and downgrade all run the same install logic.
   */
  protected InstallCommand( BWidget owner, SoftwareTableModel tableModel, String name )
  {
    super( owner, lex, name );
    this.tableModel = tableModel;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////
  
  public static InstallScenario install( BWidget owner, SoftwareTableModel tableModel, int[] selectedRows, boolean interactive )
    throws Exception
  {
    // When getWbShell returns null, no busy state is entered or exited. Otherwise the finally
    // block below exits busy even when solve throws.
    BWbShell shell = BWbShell.getWbShell(owner);

    try
    {
      if ( shell != null )
        shell.enterBusy();

      // Keyed by part spec, so the map holds at most one installable per spec. A selected row
      // replaces an already assigned installable with the same spec because its put runs second.
      TreeMap map = new TreeMap();
      BInstallable[] installables = tableModel.getScenario().getToInstall();
      for ( int i=0; i<installables.length; i++ )
        map.put( installables[i].getPart().getPartSpec(), installables[i] );

      for ( int i=0; i<selectedRows.length; i++ )
      {
        BInstallable installable = (BInstallable)tableModel.getInstallableAt( selectedRows[i] );
        map.put( installable.getPart().getPartSpec(), installable );
      }
      
      BInstallable[] allSelected = new BInstallable[map.size()];
      map.values().toArray( allSelected );
      // The result replaces the model's scenario only in the branches below. The scenario is still
      // returned in every branch.
      InstallScenario scenario = InstallScenario.solve( 
        tableModel.getScenario().getTargetPlatform(),
        tableModel.getScenario().getModulesToUninstall(),
        null,
        allSelected,
        tableModel.getScenario().getSolutionParameters(),
        tableModel.getInstallableRegistry()
      );
      
      // Excluded installables take precedence over unmet dependencies, and nothing is committed. A
      // non-interactive call just returns the scenario without notice.
      if ( scenario.getExcludedInstallables().length > 0 )
      {
        if ( interactive )
          BDialog.error( owner,
            lex.getText( "InstallCommand.excluded.title" ),
            lex.getText( "InstallCommand.excluded.message" ) );
      }
      else if ( scenario.getUnmetDependencies().length > 0 )
      {
        BDependency[] dependencies = scenario.getUnmetDependencies();
        boolean unsolvable = false;
        // A single dependency that cannot be solved with the parameters' solvers is enough to mark
        // the whole solution unsolvable.
        for ( int i=0; i<dependencies.length; i++ )
        {
          if ( !dependencies[i].canSolveWith( scenario.getSolutionParameters().solvers ) )
            unsolvable = true;
        }
        if ( unsolvable )
        {
          // Interactive users are told the platform must be commissioned. A non-interactive call
          // commits the scenario despite the unmet dependencies. If every unmet dependency is
          // solvable, a non-interactive call commits nothing.
          if ( interactive )
            BDialog.error( owner,
              lex.getText( "InstallCommand.mustCommission.title" ),
              lex.getText( "InstallCommand.mustCommission.message" ) );
          else // non-interactive, always use the solution
            tableModel.setScenario( scenario );
        }
        else if ( interactive )
          BDialog.error( owner,
            lex.getText( "InstallCommand.unmet.title" ),
            makeUnmetDialog( scenario ) );
      }
      else
      {
        if ( interactive )
        { // display the additional installables the solution requires
          // A null result means the solution adds nothing beyond the merged set, so the scenario
          // is committed without asking.
          BWidget dialog = makeAlsoInstallDialog( map, scenario );
          if (  dialog == null ||
                BDialog.confirm(
                  owner,
                  lex.getText( "InstallCommand.alsoInstall.title" ),
                  dialog,
                  BDialog.OK_CANCEL ) == BDialog.OK )
            tableModel.setScenario( scenario );
        }
        else
          tableModel.setScenario( scenario );
      }
      // Callers get the solved scenario whether or not it was committed to the table model.
      return scenario;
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
      // Runs interactively on the table's current selection. Any exception, including one from
      // solve, is reported through CommandUtil.error.
      install( getOwner(), tableModel, tableModel.getTable().getSelection().getRows(), true );
    }
    catch( Throwable e )
    {
      CommandUtil.error( this, e );
    }
  }

  /**
   * Lists each planned installable whose part spec is not a key of selectedInstalls. For example,
   * if the map holds A and B and the solution plans A, B and C, only C's file name is shown. The
   * pane is created lazily, so null signals that there is nothing extra.
   */
  public static BWidget makeAlsoInstallDialog( Map selectedInstalls, InstallScenario scenario )
  {
    BInstallable[] planned = scenario.getToInstall();
    BIndentPane pane = null;
    for ( int i=0; i<planned.length; i++ )
    {
      if ( !selectedInstalls.containsKey( planned[i].getPart().getPartSpec() ) )
      {
        if ( pane == null )
        {
          pane = new BIndentPane();
          pane.add( LexiconText.make( "provisioningNiagara", "InstallCommand.alsoInstall.header" ) );
          pane.indent();
        }
        pane.add( planned[i].getInstallableFileName() );
      }
    }
    if ( pane == null ) return null;
    pane.unindent();
    
    BScrollPane scrollPane = new BScrollPane( new BBorderPane( pane, 5, 5, 5, 5 ) );
    scrollPane.setViewportBackground( Theme.scrollPane().getControlBackground() );
    scrollPane.setBorderPolicy( BScrollBarPolicy.asNeeded );

    BConstrainedPane constrained = new BConstrainedPane( scrollPane );
    constrained.setFixedSize( 275, 300 );

    return new BEdgePane( null, null, null, null, constrained );
  }

  public static BWidget makeUnmetDialog( InstallScenario scenario )
  {
    BIndentPane pane = new BIndentPane();
    pane.add( LexiconText.make( "provisioningNiagara", "InstallCommand.unmet.heading" ) );
    BDependency[] deps = scenario.getUnmetDependencies();
    pane.indent();
    for ( int i=0; i<deps.length; i++)
    {
      // Only dependencies that can be solved with the solvers are listed. InstallCommand.install
      // shows this dialog only when none were unsolvable, so on that path every unmet dependency
      // appears.
      if ( deps[i].canSolveWith( scenario.getSolutionParameters().solvers ) )
        pane.add( deps[i].toString() );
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
