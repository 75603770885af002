/*
 * Cancels queued installs, reinstalls, upgrades or downgrades in the install scenario kept by a
 * SoftwareTableModel. The four factories differ only in the lexicon key for the command.
 * cancelInstall maps each queued installable by PartSpec and records which queued parts depend on
 * what. It marks the selected rows as cancelled and cascades to other queued parts whose
 * dependency on a cancelled part the target platform cannot meet. It then asks to confirm any
 * extra cancels and re-solves the scenario without the cancelled installables. doInvokeAsync
 * applies this to the table's selected rows.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.DependencyMap;
import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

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
 * CancelInstallCommand handles processing for cancel install,
 * cancel reinstall, cancel upgrade, and cancel downgrade.
 */
public class CancelInstallCommand extends AsyncCommand
{
  //region Constructor
  /*----------------------------------------------------------------------------------*
   *  Constructor 
   *----------------------------------------------------------------------------------*/

  public static CancelInstallCommand makeCancelInstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelInstallSelected");
  }

  public static CancelInstallCommand makeCancelReinstall(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelReinstallSelected");
  }

  public static CancelInstallCommand makeCancelUpgrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelUpgradeSelected");
  }

  public static CancelInstallCommand makeCancelDowngrade(BWidget owner, SoftwareTableModel tableModel)
  {
    return new CancelInstallCommand(owner, tableModel, "StationSoftwareView.command.cancelDowngradeSelected");
  }

  protected CancelInstallCommand(BWidget owner, SoftwareTableModel tableModel, String lexKey)
  {
    super(owner, lex, lexKey);

    this.tableModel = tableModel;
  }
  //endregion Constructor

  //region Command Action Implementation
  /*----------------------------------------------------------------------------------*
   *  Command Action Implementation
   *----------------------------------------------------------------------------------*/

  public static void cancelInstall(BWidget owner, SoftwareTableModel tableModel, int[] rows)
  {
    // The shell may be null, in which case no busy state is shown. Otherwise it is entered here
    // and always left in the finally block.
    BWbShell shell = BWbShell.getWbShell(owner);

    try
    {
      if (shell != null)
        shell.enterBusy();

      // build a dependency map from the original install installables
      BInstallable[] instPre = tableModel.getScenario().getToInstall();
      // deps is keyed by the depended-upon part, so getDependenciesOn(part) later returns the
      // queued specs that depend on it, each with its dependency.
      DependencyMap deps = new DependencyMap();
      // If two queued installables share a PartSpec, the later one replaces the earlier in this
      // map.
      Map<PartSpec, BInstallable> instByPartSpec = new TreeMap<>();
      for (BInstallable anInstPre : instPre)
      {
        instByPartSpec.put(anInstPre.getPartSpec(), anInstPre);
        BDependency[] instDeps = anInstPre.getAllDependencies();
        for (BDependency instDep : instDeps) deps.addDependency(anInstPre.getPartSpec(), instDep);
      }

      // identify the parts to cancel (by installable rows)
      Set<PartSpec> allCancels = new TreeSet<>();
      // allCancels holds every spec leaving the queue. newCancels holds only the cascaded extras
      // that the user must confirm.
      Set<PartSpec> newCancels = new TreeSet<>();
      for (int row : rows) allCancels.add(tableModel.getInstallableAt(row).getPartSpec());

      // add any dependent parts - confirm first
      for (int row : rows)
      {
        // Rows whose installable has no part are cancelled but start no cascade.
        BPart part = tableModel.getInstallableAt(row).getPart();
        if (part != null)
          cascadeDepCancels(deps, part, tableModel.getScenario().getTargetPlatform(), allCancels, newCancels, instByPartSpec);
      }

      // With no extras there is no dialog. Choosing Cancel in the dialog leaves the scenario
      // untouched.
      if ((newCancels.size() == 0) || (BDialog.OK == BDialog.confirm(owner,
        lex.getText("CancelInstallCommand.alsoCancel.title"),
        makeAlsoCancelDetailsPane(newCancels, instByPartSpec),
        BDialog.OK_CANCEL)))
      {
        // if so, rebuild the scenario with the new installables
        BInstallable[] instPost = new BInstallable[instPre.length - allCancels.size()];
        int ixPost = 0;
        for (BInstallable anInstPre : instPre)
          if (!allCancels.contains(anInstPre.getPartSpec()))
            instPost[ixPost++] = anInstPre;
        // The existing uninstall list is kept, and only the remaining installables are re-solved
        // against the registry.
        tableModel.setScenario(InstallScenario.solve(
          tableModel.getScenario().getTargetPlatform(),
          null,
          tableModel.getScenario().getModulesToUninstall(),
          null,
          instPost,
          null,
          tableModel.getInstallableRegistry()));
      }
    }
    catch (RuntimeException re) { throw re; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
    finally
    {
      // This runs on success, on cancel and on an exception alike, so the shell is never left
      // busy.
      if (shell != null)
        shell.exitBusy();
    }
  }

  @Override
  public void doInvokeAsync()
  {
    try
    {
      cancelInstall(getOwner(), tableModel, tableModel.getTable().getSelection().getRows());
    }
    catch (Throwable t)
    {
      // Any error is reported through the command instead of escaping the asynchronous invocation.
      CommandUtil.error(this, t);
    }
  }

  /**
   * Recursion example: A and B are queued, and B depends on A. Cancelling A finds B in deps. If
   * the platform does not already meet B's dependency, B is cancelled and its own dependents are
   * checked. A spec already in allCancels is never revisited, so the recursion ends.
   */
  private static void cascadeDepCancels(
    DependencyMap deps,
    BPart part,
    BDaemonPlatform platform, 
    Set<PartSpec> allCancels,
    Set<PartSpec> newCancels, 
    Map<PartSpec, BInstallable> instByPartSpec)
  {
    // A null part, from the first call or from a cascaded installable's getPart, ends this branch.
    if (part == null)
      return;

    Map<PartSpec, BDependency> partDeps = deps.getDependenciesOn(part);
    // Null means no queued installable depends on this part.
    if (partDeps == null)
      return;

    // if an installable part is dependent upon the part we are looking at
    // and the depency is not met with the remaining installs
    // then cancel the (depending) installable part

    partDeps.keySet().stream()
        .filter(instSpec -> !allCancels.contains(instSpec))
        .forEach(instSpec ->
        {
          BDependency dep = partDeps.get(instSpec);
          // If the target platform already satisfies the dependency, removing the queued install
          // does not break it, so the dependent stays queued.
          if (!platform.meets(dep))
          {
            allCancels.add(instSpec);
            newCancels.add(instSpec);

            // Keys of deps come from queued installables, so this lookup finds the one that
            // declared the dependency.
            BPart instPart = instByPartSpec.get(instSpec).getPart();
            cascadeDepCancels(deps, instPart, platform, allCancels, newCancels, instByPartSpec);
          }
        });
  }

  /**
   * The extra cancelled installables are listed by file name, in PartSpec order, in a scrollable
   * pane of fixed size.
   */
  private static BWidget makeAlsoCancelDetailsPane(Set<PartSpec> alsoCancelSpecs, Map<PartSpec, BInstallable> instByPartSpec)
  {
    BIndentPane pane = new BIndentPane();
    pane.add(LexiconText.make("provisioningNiagara", "CancelInstallCommand.alsoCancel.heading"));
    pane.indent();
    for (PartSpec alsoCancelSpec : alsoCancelSpecs)
      pane.add(instByPartSpec.get(alsoCancelSpec).getInstallableFileName());
    pane.unindent();
    BScrollPane scroll = new BScrollPane(new BBorderPane(pane, 5, 5, 5, 5));
    scroll.setViewportBackground(Theme.scrollPane().getControlBackground());
    scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);
    BConstrainedPane cpane = new BConstrainedPane(scroll);
    cpane.setFixedSize(275, 160);
    return new BEdgePane(null, null, null, null, cpane);
  }
  //endregion Command Action Implementation

  //region Fields
  /*----------------------------------------------------------------------------------*
   *  Fields
   *----------------------------------------------------------------------------------*/

  private SoftwareTableModel tableModel;

  /**
   * One lexicon supplies the command labels and the dialog texts.
   */
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
  //endregion Fields
}
