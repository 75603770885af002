package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BPart;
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
 * InstallCommand is the command handler for the
 * "Install", "Upgrade", "Reinstall", and "Downgrade"
 * command that is used to add one of those
 * installables to the currently queued install 
 * scenario.
 */
public class InstallCommand extends AsyncCommand
{
  //region Create command and actual installation
  /*----------------------------------------------------------------------------------*
   *  Create InstallCommand and actual installation
   *----------------------------------------------------------------------------------*/

  public static InstallCommand makeInstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new InstallCommand(owner, tableModel, "StationSoftwareView.command.installSelected");
  }

  public static InstallCommand makeReinstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new InstallCommand(owner, tableModel, "StationSoftwareView.command.reinstallSelected");
  }

  public static InstallCommand makeUpgrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new InstallCommand(owner, tableModel, "StationSoftwareView.command.upgradeSelected");
  }

  public static InstallCommand makeDowngrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new InstallCommand(owner, tableModel, "StationSoftwareView.command.downgradeSelected");
  }

  protected InstallCommand(BWidget owner, SoftwareTableModel tableModel, String lexKey)
  {
    super(owner, lex, lexKey);
    
    this.tableModel = tableModel;
  }

  /**
   * Adds the installables at the given rows to the queued install scenario.
   * @param raiseDialogs is true to raise dialogs for the following types:<ul>
   *                     <li>"Some selected modules were excluded":                  BDialog.error</li>
   *                     <li>"Some selected modules require separate commissioning": BDialog.error</li>
   *                     <li>"Some dependencies could not be met":                   BDialog.error</li>
   *                     <li>"Also Installing the following files?":                 BDialog.confirm</li>
   *                     </ul><br>If false then the dialogs are not shown and the soluton is processed as follows:<ul>
   *                     <li>"Some selected modules were excluded":                  Don't set the soluton in the table model, and return the solution</li>
   *                     <li>"Some selected modules require separate commissioning": Set the soluton in the table model, and return the solution</li>
   *                     <li>"Some dependencies could not be met":                   Don't set the soluton in the table model, and return the solution</li>
   *                     <li>"Also Installing the following files?":                 Set the soluton in the table model, and return the solution</li>
   *                     </ul>
   */
  public static InstallScenario install(BWidget owner, SoftwareTableModel tableModel, int[] rows, boolean raiseDialogs)
    throws Exception
  {
    // The shell can be null, so busy state is entered and exited only when it exists.
    BWbShell shell = BWbShell.getWbShell(owner);

    try
    {
      if (shell != null)
        shell.enterBusy();

      // The map is keyed by part spec, so a selected row replaces any queued installable for the
      // same part. For example, a queued foo 1.0 plus a selected foo 2.0 leaves only foo 2.0.
      Map<PartSpec, BInstallable> initialInstallablesByPartSpec = new TreeMap<>();
      BInstallable[] inst = tableModel.getScenario().getToInstall();
      for (BInstallable anInst : inst) initialInstallablesByPartSpec.put(anInst.getPart().getPartSpec(), anInst);

      for (int row : rows)
      {
        BInstallable toAdd = tableModel.getInstallableAt(row);
        initialInstallablesByPartSpec.put(toAdd.getPart().getPartSpec(), toAdd);
      }

      inst = new BInstallable[initialInstallablesByPartSpec.size()];
      initialInstallablesByPartSpec.values().toArray(inst);

      // The new scenario keeps the current target platform, uninstall list and solution
      // parameters.
      InstallScenario solution = InstallScenario.solve(
        tableModel.getScenario().getTargetPlatform(),
        tableModel.getScenario().getModulesToUninstall(),
        null,
        inst,
        tableModel.getScenario().getSolutionParameters(),
        null,
        tableModel.getInstallableRegistry());

      // problem?
      if (solution.getExcludedInstallables().length > 0)
      {
        // When installables are excluded, the solution is never stored in the table model,
        // whatever raiseDialogs is.
        if (raiseDialogs)
          BDialog.error(owner, lex.getText("InstallCommand.excluded.title"), lex.getText("InstallCommand.excluded.message"));
      }
      else if (solution.getUnmetDependencies().length > 0)
      {
        // Are any of the unmet dependencies *not* auto-installable?
        BDependency[] unmet = solution.getUnmetDependencies();
        // An unmet dependency that the configured solvers cannot solve calls for separate
        // commissioning; without dialogs, that solution is still stored.
        boolean anyNotAutoInstall = false;
        for (BDependency anUnmet : unmet)
          if (!anUnmet.canSolveWith(solution.getSolutionParameters().solvers))
            anyNotAutoInstall = true;

        if (anyNotAutoInstall)
        {
          if (raiseDialogs)
            BDialog.error(
                owner, 
                lex.getText("InstallCommand.mustCommission.title"),
                lex.getText("InstallCommand.mustCommission.message"));
          else
            tableModel.setScenario(solution);
        }
        else if (raiseDialogs)
          BDialog.error(
              owner, 
              lex.getText("InstallCommand.unmet.title"),
              makeUnmetDialog(solution));
      }
      else if (raiseDialogs)
      {
        // A null widget means the solver added nothing beyond the request, so the solution is
        // stored without asking.
        BWidget widget = makeAlsoInstallDialog(initialInstallablesByPartSpec, solution);
        if (widget == null || BDialog.OK == BDialog.confirm(owner, lex.getText("InstallCommand.alsoInstall.title"), widget, BDialog.OK_CANCEL))
          tableModel.setScenario(solution);
      }
      else
        tableModel.setScenario(solution);
      
      // The solution is returned whether or not it was stored, so callers can inspect it.
      return solution;
    }
    finally
    {
      if (shell != null)
        shell.exitBusy();
    }
  }
  //endregion Create command and actual installation
  
  //region Command Action Implementation
  /*----------------------------------------------------------------------------------*
   *  Command Action Implementation
   *----------------------------------------------------------------------------------*/

  @Override
  public void doInvokeAsync()
  {
    try
    {
      // Errors from install are reported through CommandUtil instead of being thrown.
      install(getOwner(), tableModel, tableModel.getTable().getSelection().getRows(), true);
    }
    catch (Throwable t)
    {
      CommandUtil.error(this, t);
    }
  }
  //endregion Command Action Implementation

  //region Dialogs
  /*----------------------------------------------------------------------------------*
   *  Dialogs
   *----------------------------------------------------------------------------------*/

  public static BWidget makeAlsoInstallDialog(Map<PartSpec, BInstallable> initialInstallablesByPartSpec, InstallScenario solution)
  {
    // The pane is created only when the first extra installable is found, so a null return means
    // the solver added no files.
    BIndentPane pane = null;
    for (BInstallable aToInstall : solution.getToInstall())
    {
      BPart part = aToInstall.getPart();
      
      // Only installables that were not part of the request are listed, meaning those the solver
      // pulled in.
      if (!initialInstallablesByPartSpec.containsKey(part.getPartSpec()))
      {
        if (pane == null)
        {
          pane = new BIndentPane();
          pane.add(LexiconText.make("provisioningNiagara", "InstallCommand.alsoInstall.header"));
          pane.indent();
        }
        pane.add(aToInstall.getInstallableFileName());
      }
    }
    if (pane == null)
      return null;

    pane.unindent();
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane cpane = new BConstrainedPane(scroll);
    // This pane is taller than the other detail panes.
    cpane.setFixedSize(275, 300);
    return new BEdgePane(null, null, null, null, cpane);
  }

  public static BWidget makeUnmetDialog(InstallScenario scenario)
  {
    BIndentPane result = new BIndentPane();
    result.add(LexiconText.make("provisioningNiagara", "InstallCommand.unmet.heading"));
    result.indent();
    // Only dependencies the solvers can solve are listed; unsolvable ones take the commissioning
    // error path in install.
    for (BDependency anUnmet : scenario.getUnmetDependencies())
      if (anUnmet.canSolveWith(scenario.getSolutionParameters().solvers))
        result.add(anUnmet.toString());

    result.unindent();
    BScrollPane scroll = new BScrollPane(new BBorderPane(result, 5, 5, 5, 5));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane cpane = new BConstrainedPane(scroll);
    cpane.setFixedSize(275, 160);
    return new BEdgePane(null, null, null, null, cpane);
  }
  //endregion Dialogs
  
  //region Fields
  /*----------------------------------------------------------------------------------*
   *  Fields
   *----------------------------------------------------------------------------------*/

  private SoftwareTableModel tableModel;

  private static Lexicon lex = Lexicon.make("provisioningNiagara");
  //endregion Fields
}
