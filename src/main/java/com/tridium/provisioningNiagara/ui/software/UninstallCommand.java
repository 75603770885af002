package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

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
 * UninstallCommand handles processing for the uninstallation
 * of modules: the mirror of CancelUninstallCommand.
 */
class UninstallCommand extends AsyncCommand
{
  //region Constructor
  /*----------------------------------------------------------------------------------*
   *  Constructor 
   *----------------------------------------------------------------------------------*/

  public UninstallCommand(BWidget owner, SoftwareTableModel tableModel)
  {
    // The label and other command text come from this lexicon key in the provisioningNiagara
    // lexicon.
    super(owner, lex, "StationSoftwareView.command.uninstallSelected");
    
    this.tableModel = tableModel;
  }
  //endregion Constructor

  //region Command Execution
  /*----------------------------------------------------------------------------------*
   *  Command Execution
   *----------------------------------------------------------------------------------*/

  @Override
  public void doInvokeAsync()
  {
    // The shell may be null, so busy state is entered and left only when one exists. The finally
    // block always clears it, even when solving fails.
    BWbShell shell = BWbShell.getWbShell(getOwner());
    try
    {
      if (shell != null)
        shell.enterBusy();

      // collect selected rows
      int[] rows = tableModel.getTable().getSelection().getRows();

      // build the list of parts to be uninstalled
      Set<String> newUninstalls = new TreeSet<>();
      // Seeding with the scenario's current uninstalls stops cascade from revisiting modules
      // already queued. newUninstalls gets only the dependents found in this run, never the
      // selected parts themselves.
      Set<String> allUninstalls = new TreeSet<>();
      InstallScenario initialScenario = tableModel.getScenario();
      Collections.addAll(allUninstalls, initialScenario.getModulesToUninstall());

      // also uninstall any installed modules that depend on the selected rows
      for (int row : rows)
        cascade(
          tableModel.getCurrentPartAt(row),
          initialScenario.getTargetPlatform(),
          allUninstalls,
          newUninstalls);

      // if confirmed, rebuild the scenario with the added uninstalls
      if ((newUninstalls.size() == 0) || (BDialog.OK == BDialog.confirm(
        getOwner(),
        lex.getText("UninstallCommand.alsoUninstall.title"),
        makeAlsoUninstallDetailsPane(newUninstalls),
        BDialog.OK_CANCEL)))
      {
        // Reached when no dependents were found, or the user confirmed them. On cancel the
        // scenario is left unchanged.
        String[] uninstalls = new String[allUninstalls.size()];
        allUninstalls.toArray(uninstalls);
        // The scenario is solved again, not edited. Pending installs from the initial scenario
        // carry over with the enlarged uninstall list.
        tableModel.setScenario(InstallScenario.solve(
          initialScenario.getTargetPlatform(),
          null,
          uninstalls,
          null,
          initialScenario.getToInstall(),
          null,
          tableModel.getInstallableRegistry()));
      }
    }
    catch (Throwable t)
    {
      // Any failure, including one from solve, is reported to the user rather than thrown.
      CommandUtil.error(this, t);
    }
    finally
    {
      if (shell != null)
        shell.exitBusy();
    }
  }
  //endregion Command Execution
  
  //region Uninstall Logic
  /*----------------------------------------------------------------------------------*
   *  Uninstall Logic
   *----------------------------------------------------------------------------------*/

  private void cascade(
    BPart part, 
    BDaemonPlatform platform, 
    Set<String> allUninstalls, 
    Set<String> newUninstalls)
  {
    // first add the part that is being uninstalled
    if (part == null || !allUninstalls.add(part.getPartName()))
      return;

    // for each installed module that depends on this part and is not yet
    // being uninstalled, add it to the uninstall list and recursively look
    // at the modules that depend on it
    for (BPart installed : platform.getParts())
      if (installed instanceof BModulePart && !allUninstalls.contains(installed.getPartName()))
        for (BDependency dep : installed.getDependencies())
          if (dep.getPartSpec().equals(part.getPartSpec()))
          {
            // Recursion ends because cascade returns at once for a name already in allUninstalls.
            // The break stops a module that lists the part more than once from being cascaded
            // twice. Example: if A is selected, B depends on A and C depends on B, newUninstalls
            // ends as {B, C}.
            newUninstalls.add(installed.getPartName());
            cascade(installed, platform, allUninstalls, newUninstalls);
            break;
          }
  }
  //endregion Uninstall Logic

  //region User Interface
  /*----------------------------------------------------------------------------------*
   *  User Interface
   *----------------------------------------------------------------------------------*/

  private BWidget makeAlsoUninstallDetailsPane(Set<String> partNames)
  {
    // Names appear in sorted order because the caller passes a TreeSet.
    BIndentPane pane = new BIndentPane();
    pane.add(LexiconText.make("provisioningNiagara", "UninstallCommand.alsoUninstall.heading"));
    pane.indent();
    partNames.forEach(pane::add);
    pane.unindent();
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane cpane = new BConstrainedPane(scroll);
    // The fixed size makes a long list scroll inside the dialog instead of growing it.
    cpane.setFixedSize(275, 160);
    return new BEdgePane(null, null, null, null, cpane);
  }
  //endregion User Interface

  //region Fields
  /*----------------------------------------------------------------------------------*
   *  Fields
   *----------------------------------------------------------------------------------*/

  private SoftwareTableModel tableModel;

  private static Lexicon lex = Lexicon.make("provisioningNiagara");
  //endregion Fields
}
