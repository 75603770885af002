/*
 * Installs a chosen version of one installable by re-solving the table model's install scenario
 * with that version added. It merges the scenario's queued installables with the selected one and
 * solves them against the scenario's target platform and uninstall list. Excluded installables or
 * unmet dependencies raise an error dialog. Otherwise the user may confirm any extra installables,
 * and the solution replaces the model's scenario. The workbench shell stays busy throughout, and
 * any failure goes to CommandUtil.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.SolutionParameters;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;

import java.util.Map;
import java.util.TreeMap;

import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * Install Version command
 *
 */
public class InstallVersionCommand extends AsyncCommand {
  
  public static Lexicon LEXICON = Lexicon.make("provisioningNiagara");
  
  public InstallVersionCommand(SoftwareTableModel tableModel,BInstallable installable)
  {
    // The label is the lexicon's install status text with the installable's version filled in.
    super(tableModel.getTable(),LEXICON.getText("StationSoftwareView.status.install",new Object[]{installable.getVersion()}),null,null,null);
    this.tableModel = tableModel;
    this.installable = installable;
  }
  
  /**
   * Do the actual command work asynchronously
   */
  public void doInvokeAsync()
  {
    try
    {
      BWbShell shell = BWbShell.getWbShell(getOwner());  // can return null
      try
      {
        boolean raiseDialogs = true;  // always true
        
        // Busy state is entered only when a shell exists, and the finally block leaves it on every
        // path, including a cancelled confirm or an exception.
        if (shell!=null) shell.enterBusy();
        
        // Keying by part spec keeps one installable per part, so putting the selected one last
        // replaces any queued version of the same part.
        Map<PartSpec,BInstallable> initialInstallablesByPartSpec = new TreeMap<PartSpec,BInstallable>();
        for (BInstallable anInst:tableModel.getScenario().getToInstall())
          initialInstallablesByPartSpec.put(anInst.getPart().getPartSpec(),anInst);
        initialInstallablesByPartSpec.put(installable.getPart().getPartSpec(),installable);
        BInstallable[] inst = new BInstallable[initialInstallablesByPartSpec.size()];
        initialInstallablesByPartSpec.values().toArray(inst);
        
        // Solving uses a copy, so clearing latestOnly leaves the current scenario's parameters
        // unchanged.
        SolutionParameters parms = tableModel.getScenario().getSolutionParameters().newCopy();
        parms.latestOnly = false;
        InstallScenario solution = InstallScenario.solve(tableModel.getScenario().getTargetPlatform(),tableModel.getScenario().getModulesToUninstall(),
          null,inst,parms,null,LocalInstallableRegistry.getInstance());
        
        // Unmet dependencies are examined only when nothing was excluded.
        if (solution.getExcludedInstallables().length>0)
        {
          if (raiseDialogs)
            BDialog.error(getOwner(),LEXICON.getText("InstallCommand.excluded.title"),LEXICON.getText("InstallCommand.excluded.message"));
        }
        else if (solution.getUnmeetableDependencies().length>0)
        {
          // One unsolvable dependency is enough to show the commissioning message instead of the
          // unmet listing.
          boolean anyUnsolvable = false;
          for (UnmeetableDependency unmeetableDependency: solution.getUnmeetableDependencies())
            if (unmeetableDependency.isUnsolvable) anyUnsolvable = true;
          
          if (anyUnsolvable)
          {
            if (raiseDialogs)
              BDialog.error(getOwner(),LEXICON.getText("InstallCommand.mustCommission.title"),
                LEXICON.getText("InstallCommand.mustCommission.message"));
            else
            {
              solution.getSolutionParameters().latestOnly = true;
              tableModel.setScenario(solution);
            }
          }
          else
          {
            if (raiseDialogs)
              BDialog.error(getOwner(),LEXICON.getText("InstallCommand.unmet.title"),InstallCommand.makeUnmetDialog(solution));
          }
        }
        else
        {
          if (raiseDialogs)
          {
            // A null widget means no confirmation is asked and the solution is applied directly.
            BWidget widget = InstallCommand.makeAlsoInstallDialog(initialInstallablesByPartSpec,solution);
            if (widget!=null)
              if (BDialog.OK!=BDialog.confirm(getOwner(),LEXICON.getText("InstallCommand.alsoInstall.title"),widget,BDialog.OK_CANCEL)) return;
          }
          solution.getSolutionParameters().latestOnly = true;
          tableModel.setScenario(solution);
        }
      }
      finally
      {
        if (shell!=null) shell.exitBusy();
      }
    }
    catch (Throwable t)
    {
      // Catching Throwable reports errors from solving or dialogs instead of letting them leave
      // doInvokeAsync.
      CommandUtil.error(this,t);
    }
  }
  
  
////////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  
  protected SoftwareTableModel tableModel;
  
  protected BInstallable installable;
}
