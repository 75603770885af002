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

import java.util.Collections;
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
 * CancelUninstallCommand handles processing for canceling
 * uninstallation of modules.
 */
class CancelUninstallCommand extends AsyncCommand
{
  //region Constructor
  /*----------------------------------------------------------------------------------*
   *  Constructor 
   *----------------------------------------------------------------------------------*/

  public CancelUninstallCommand(BWidget owner, SoftwareTableModel tableModel)
  {
    // The command text comes from a fixed lexicon key; the selected rows are read when the command
    // is invoked.
    super(owner, lex, "StationSoftwareView.command.cancelUninstallSelected");
    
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
    // Busy state is entered only when a workbench shell exists, and the finally block always exits
    // it.
    BWbShell shell = BWbShell.getWbShell(getOwner());
    try
    {
      if (shell != null)
        shell.enterBusy();

      // collectin selected rows
      int[] rows = tableModel.getTable().getSelection().getRows();

      // build the list of parts to be uninstalled
      Set<String> newCancels = new TreeSet<>();
      // remainingUninstalls starts as the queued module names, and cascade removes the ones being
      // cancelled.
      Set<String> remainingUninstalls = new TreeSet<>();
      InstallScenario initialScenario = tableModel.getScenario();
      Collections.addAll(remainingUninstalls, initialScenario.getModulesToUninstall());

      // also cancel the uninstall of any modules that the selected rows depend on
      for (int row : rows)
        cascade(
          tableModel.getCurrentPartAt(row),
          initialScenario.getTargetPlatform(),
          remainingUninstalls,
          newCancels,
          tableModel.getInstallableRegistry());

      // if confirmed, rebuild the scenario with the remaining uninstalls
      if ((newCancels.size() == 0) || (BDialog.OK == BDialog.confirm(
        getOwner(),
        lex.getText("CancelUninstallCommand.alsoCancel.title"),
        makeAlsoCancelDetailsPane(newCancels),
        BDialog.OK_CANCEL)))
      {
        // The scenario is solved again with the reduced uninstall list and the same install list.
        String[] remaining = new String[remainingUninstalls.size()];
        remainingUninstalls.toArray(remaining);
        tableModel.setScenario(InstallScenario.solve(
          initialScenario.getTargetPlatform(),
          null,
          remaining,
          null,
          initialScenario.getToInstall(),
          null,
          tableModel.getInstallableRegistry()));
      }
    }
    catch (Throwable t)
    {
      CommandUtil.error(this, t);
    }
    finally
    {
      if (shell != null)
        shell.exitBusy();
    }
  }
  //endregion Command Execution
  
  //region Cancellation Logic
  /*----------------------------------------------------------------------------------*
   *  Cancellation Logic
   *----------------------------------------------------------------------------------*/

  private void cascade(
    BPart part, 
    BDaemonPlatform platform, 
    Set<String> remainingUninstalls, 
    Set<String> newCancels,
    InstallableRegistry registry)
    throws Exception
  {
    // first remove the part that is being canceled
    remainingUninstalls.remove(part.getPartName());

    // find the installable so we can look at its dependencies
    BInstallable installable = registry.findInstallable(BDependency.forPart(part, BVersionRelation.exact), null);
    // When no installable matches the exact part version in the table's registry, the local
    // registry is searched by module name alone.
    if (installable == null)
      installable = LocalInstallableRegistry.getInstance().findInstallable(
        BDependency.forModule(part.getPartName()), null);
    // With no installable found, the part's dependencies cannot be read, so nothing further is
    // cancelled for it.
    if (installable != null)
    {
      // for each dependency that is a module part that is in the remaining
      // unintalls, add it to the cancel list and recursively look at the
      // dependencies of that module
      for (BDependency instDep : installable.getAllDependencies())
        if (instDep.getPartTypeSpec().equals(BModulePart.TYPE.getTypeSpec()))
          if (remainingUninstalls.contains(instDep.getPartName()))
          {
            // Removing the name before recursing means a module already taken out of
            // remainingUninstalls is never expanded again, which ends cycles.
            String moduleName = instDep.getPartName();
            newCancels.add(moduleName);
            cascade(
              platform.getPart(moduleName, BModulePart.TYPE.getTypeSpec()),
              platform, 
              remainingUninstalls, 
              newCancels, 
              registry);
          }
    }
  }
  //endregion Cancellation Logic

  //region User Interface
  /*----------------------------------------------------------------------------------*
   *  User Interface
   *----------------------------------------------------------------------------------*/

  private BWidget makeAlsoCancelDetailsPane(Set<String> partNames)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(LexiconText.make("provisioningNiagara", "CancelUninstallCommand.alsoCancel.heading"));
    pane.indent();
    partNames.forEach(pane::add);
    pane.unindent();
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane cpane = new BConstrainedPane(scroll);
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
