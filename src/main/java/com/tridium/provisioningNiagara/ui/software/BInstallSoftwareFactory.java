/*
 * Builds provisioning job steps that install Niagara software on a station, turning whatever
 * source the user supplied into a step. makeStep first looks up the station's provisioning network
 * extension, then resolves the source. A file becomes a file-copy step, a direct install step, or
 * a newly registered installable. A summary, spec or nav node yields a spec directly. Any other
 * source leads to a tree dialog listing all available installables, and every resolved spec ends
 * as a BInstallBySpecStep. The nested Model, SummaryNode and SpecNode classes supply that tree,
 * while Controller and Selection tie its selection to the dialog's OK command.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.BStringPromptDialog;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.software.BFileCopyStep;
import com.tridium.provisioningNiagara.software.BInstallBySpecStep;
import com.tridium.provisioningNiagara.software.BInstallStep;
import com.tridium.provisioningNiagara.software.BInstallableNavNode;
import com.tridium.provisioningNiagara.software.BInstallableSummary;
import com.tridium.provisioningNiagara.software.ProvisioningRegistry;
import com.tridium.ui.util.ValidatingTextController;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;

/**
 * BInstallSoftwareFactory is responsible for allowing the user to configure a
 * job step with which to install a Niagara add-on module. If the add-on
 * has not already been registered as an available local or remote installable,
 * then it is registered as part of making the step.
 */
public class BInstallSoftwareFactory
  extends BStationStepFactory
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BInstallSoftwareFactory INSTANCE = new BInstallSoftwareFactory();

////////////////////////////////////////////////////////////////
// Auto-generated methods
////////////////////////////////////////////////////////////////

  /**
   * @return the <code>Type</code> for this type of object
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallSoftwareFactory.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  protected BInstallSoftwareFactory()
  {
  }

////////////////////////////////////////////////////////////////
// BJobStepFactory
////////////////////////////////////////////////////////////////

  public String getDescription(Context cx)
  {
    return LEX.getText("InstallSoftwareFactory.description");
  }

  public BJobStep makeStep(BWidget widget, BBatchJob job, BObject target, BObject source, Context cx)
    throws Exception
  {
    BInstallableSpec spec = null;
    // The extension is resolved as a service relative to the target, and every path below uses it,
    // for its software folder, its installable registry, or its session.
    BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(target);

    if (source instanceof BIFile)
    {
      BIFile sourceFile = (BIFile)source;
      // Looks the file up among the extension's known software; null means it is not known there
      // as an installable.
      BInstallable inst = ext.getSoftware().getInstallable(sourceFile);
      // A known but invalid installable is rejected with an error dialog, and no step is made.
      if (inst != null && !inst.getIsValid())
      {
        BDialog.error(widget, LEX.getText("InstallSoftwareFactory.badInstallable.dlgTitle"), LEX.getText("InstallSoftwareFactory.badInstallable.dlgMessage"));    	  
        return null;
      }
      else if (inst == null)
      {
    	// A file that BInstallable.isInstallableFile accepts, but that the software lookup did not
    	// find, is rejected too; only files that are not installables at all go on to become a
    	// copy step.
    	if (BInstallable.isInstallableFile(sourceFile))
    	{
          BDialog.error(widget, LEX.getText("InstallSoftwareFactory.badInstallable.dlgTitle"), LEX.getText("InstallSoftwareFactory.badInstallable.dlgMessage"));    	  
          return null;
    	}

        // The session check runs only when a job is given; with a null job, the copy step is built
        // without it.
        if (job != null)
        {
          BISession targetSession = BOrd.toSession(job);
          BISession fileSession = sourceFile.getFileSpace().getSession();

          if (!targetSession.equals(fileSession))
          {
            // If making a file copy, source and target file session must be the same.
            BDialog.error(widget, LEX.getText("InstallSoftwareFactory.badFileSession.dlgTitle"), LEX.getText("InstallSoftwareFactory.badFileSession.dlgMessage"));
            return null;
          }
        }

        // The user confirms or edits the destination directory; a null path ends the method
        // without a step.
        FilePath destDirPath = getDestDirPath(sourceFile.getFilePath(), widget);
        if (destDirPath == null)
          return null;

        BFileCopyStep result = new BFileCopyStep(sourceFile, destDirPath);
        result.setFactoryType(getType().getTypeSpec());

        return result;
      }

      // An installable with no part cannot be matched in the registry by dependency, so it is
      // installed straight from the file's session instead of through a spec.
      if (inst.getPart() == null)
      {
        BInstallStep result = new BInstallStep(inst, sourceFile.getFileSpace().getSession(), true);
        result.setFactoryType(getType().getTypeSpec());

        return result;
      }

      ProvisioningRegistry registry = ext.getInstallableRegistry();
      // Registration happens only when no installable for the same part is already known, so
      // supplying the same file twice registers it once.
      BInstallable existing = registry.findInstallable(BDependency.forPart(inst.getPart()), null);
      if (existing == null)
      {
        // Files from the extension's own session are registered as local installables, and files
        // from any other session as remote ones.
        if (sourceFile.getFileSpace().getSession().equals(BOrd.toSession(ext)))
         registry.registerLocal(inst, null);
        else
         registry.register(inst, null);
      }

      spec = BInstallableSpec.make(inst);
    }
    else if (source instanceof BInstallableSummary)
    {
      BInstallableSummary summary = (BInstallableSummary)source;

      // Zero versions leaves version null and ends without a step, exactly one is taken without
      // asking, and two or more open a chooser list.
      BVersion[] versions = summary.getVersions();
      BVersion version = null;
      if (versions.length == 1)
        version = versions[0];
      else if (versions.length > 1)
      {
        BList versionList = new BList();
        for (BVersion item: versions)
          versionList.addItem(item);

        CommandBindings bindings = new CommandBindings();
        DialogCommand ok = DialogCommand.makeOk(widget);
        DialogCommand cancel = DialogCommand.makeCancel(widget);

        // OK follows BCommandEnablePolicy.singleSelection while Cancel is always enabled, and a
        // double click on a list item runs OK.
        bindings.addCommand(ok, BCommandEnablePolicy.singleSelection);
        bindings.addCommand(cancel, BCommandEnablePolicy.always);
        bindings.setDoubleClickCommand(ok);
        // The list's controller and selection are routed through the bindings so that the enable
        // policies above track list events.
        versionList.setController(new CommandBindings.ListController(bindings));
        versionList.setSelection(new CommandBindings.ListSelection(bindings));

        BLabel dlgLabel = new BLabel(LEX.getText("InstallSoftwareFactory.chooseVersion.dlgMessage", new Object[] { summary.getInstallableName() }));
        dlgLabel.setHalign(BHalign.left);
        int cmd = BCommandDialog.open(widget, LEX.getText("InstallSoftwareFactory.chooseVersion.dlgTitle"),
                                      new BBorderPane(
                                              new BEdgePane(dlgLabel,
                                                            new BBox(300.0, 0.0),
                                                            new BBox(0.0, 200.0),
                                                            null,
                                                            new BBorderPane(new BBorderPane(versionList,
                                                                                            BBorder.inset,
                                                                                            BInsets.DEFAULT),
                                                                            10.0,
                                                                            0.0,
                                                                            4.0,
                                                                            0.0)
                                                            ),
                                              4.0,
                                              10.0,
                                              4.0,
                                              10.0),
                                      new DialogCommand[] { ok, cancel });

        // Any result other than OK leaves version null, so the method returns without a step.
        if (cmd == BDialog.OK)
          version = (BVersion)versionList.getSelectedItem();
      }

      if (version == null)
        return null;

      spec = summary.getInstallableSpec(version);
    }
    else if (source instanceof BInstallableSpec)
    {
      spec = (BInstallableSpec)source;
    }
    else if (source instanceof BInstallableNavNode)
    {
      spec = ((BInstallableNavNode)source).getInstallableSpec();
    }

    // Reached when the source matched none of the branches above, or a nav node returned no spec;
    // the user then picks a version from a tree of every installable summary.
    if (spec == null)
    {
      // Display a tree showing all of the available software installables from which the
      // user may choose.

      BTree tree = new BTree(new Model(ext));
      DialogCommand ok = DialogCommand.makeOk(widget);
      // OK starts disabled, and Selection enables it only while a version node is selected.
      ok.setEnabled(false);
      DialogCommand cancel = DialogCommand.makeCancel(widget);
      tree.setSelection(new Selection(ok));
      // The controller lets a select action on a version node run OK directly.
      tree.setController(new Controller(ok));

      BLabel dlgLabel = new BLabel(LEX.getText("InstallSoftwareFactory.chooseSoftware.dlgMessage"));
      dlgLabel.setHalign(BHalign.left);

      BConstrainedPane pane = new BConstrainedPane(
              new BEdgePane(dlgLabel,
                            null,
                            null,
                            null,
                            new BBorderPane(new BBorderPane(new BScrollPane(tree), BBorder.inset, BInsets.DEFAULT),
                                            10.0, 0.0, 4.0, 0.0)
                            )
                                                  );
      // The fixed 300 by 200 size keeps the dialog the same however many installables the tree
      // holds.
      pane.setFixedSize(300.0, 200.0);

      if (BDialog.OK != BCommandDialog.open(widget, LEX.getText("InstallSoftwareFactory.chooseSoftware.dlgTitle"),
                                   new BBorderPane(pane, 4.0, 10.0, 4.0, 10.0),
                                   new DialogCommand[] {ok, cancel}))
        return null;

      // The cast holds because OK is enabled, and the controller invokes it, only while a SpecNode
      // is selected.
      SpecNode node = (SpecNode)tree.getSelection().getNode();
      spec = node.getInstallableSpec();
    }

    BInstallBySpecStep result = new BInstallBySpecStep(spec);
    result.setFactoryType(getType().getTypeSpec());


    return result;
  }

  private FilePath getDestDirPath(FilePath currentPath, BWidget owner)
  {
    // Enable user to adjust the destination file path

    String initialValue;
    // For a path under station home, protected station home or sys home, the prompt starts at the
    // body of the file's parent path; for any other path it starts at the fixed value ^^.
    if (currentPath.isStationHomeAbsolute() || currentPath.isProtectedStationHomeAbsolute() || currentPath.isSysHomeAbsolute())
      initialValue = currentPath.getParent().getBody();
    else
      initialValue = "^^";

    String result = BStringPromptDialog.getString(
      owner,
      null,
      LEX.getText("InstallSoftwareFactory.destDir.dlgTitle"),
      LEX.getText("InstallSoftwareFactory.destDir.dlgMessage", new Object[] {currentPath.getName()}),
      initialValue,
      new FilePathController(),
      true
    );

    // Drops one trailing slash, so a reply of dir/ becomes dir; FilePathController applies the
    // same trim when validating.
    if (result != null && result.length() > 0 && result.charAt(result.length()-1) == '/')
      result = result.substring(0, result.length()-1);

    // A null reply becomes a null path, which makeStep treats as no step.
    return (result == null) ? null : new FilePath(result);
  }

////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("backup.png");

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  private static class Model extends TreeModel
  {
    public Model(BProvisioningNiagaraNetworkExt ext)
    {
      // Leases the extension to depth 4 before reading its software folder, so that the summaries
      // and their specs are loaded for the tree.
      ext.lease(4);

      roots = new ArrayList<SummaryNode>();

      SlotCursor<Property> c = ext.getSoftware().getProperties();
      // Only properties holding BInstallableSummary values become roots; other slots are skipped.
      while(c.next(BInstallableSummary.class))
        roots.add(new SummaryNode(this, (BInstallableSummary)c.get()));
    }

    public int getRootCount()
    {
      return roots.size();
    }

    public TreeNode getRoot(int index)
    {
      return roots.get(index);
    }

    private List<SummaryNode> roots;
  }

////////////////////////////////////////////////////////////////
// SummaryNode
////////////////////////////////////////////////////////////////

  private static class SummaryNode extends TreeNode
  {
    public SummaryNode(Model model, BInstallableSummary summary)
    {
      super(model);
      this.summary = summary;
    }

    public String getText()
    {
      return summary.toString(null);
    }

    public int getChildCount()
    {
      return getChildren().size();
    }

    public TreeNode getChild(int index)
    {
      return getChildren().get(index);
    }

    public BImage getIcon()
    {
      return BImage.make(summary.getIcon());
    }

    /**
     * Children are built on first use from the summary's BInstallableSpec properties and then
     * cached, so later changes to the summary do not show in this node.
     */
    private List<SpecNode> getChildren()
    {
      if (children == null)
      {
        children = new ArrayList<SpecNode>();

        SlotCursor<Property> c = summary.getProperties();
        while(c.next(BInstallableSpec.class))
          children.add(new SpecNode(this, (BInstallableSpec)c.get()));
      }

      return children;
    }

    private BInstallableSummary summary;
    private List<SpecNode> children = null;
  }

////////////////////////////////////////////////////////////////
// SpecNode
////////////////////////////////////////////////////////////////

  private static class SpecNode extends TreeNode
  {
    public SpecNode(SummaryNode parent, BInstallableSpec spec)
    {
      super(parent);
      this.spec = spec;
    }

    public String getText()
    {
      // Shows only the version text; the installable's name comes from the parent summary node.
      return spec.getVersion().toString(null);
    }

    public int getChildCount()
    {
      // Version nodes are leaves, so getChild has nothing to return.
      return 0;
    }

    public TreeNode getChild(int index)
    {
      return null;
    }

    public BImage getIcon()
    {
      return BImage.make(spec.getIcon());
    }

    public BInstallableSpec getInstallableSpec()
    {
      return spec;
    }

    private BInstallableSpec spec;
  }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

  private static class Controller extends TreeController
  {
    public Controller(Command command)
    {
      this.command = command;
    }

    protected void doSelectAction(TreeNode target, double x, double y)
    {
      // Only version nodes trigger the command; a select action on a summary node does nothing.
      if (target != null && target instanceof SpecNode) command.invoke();
    }

    private Command command;
  }

////////////////////////////////////////////////////////////////
// Selection
////////////////////////////////////////////////////////////////

  private static class Selection extends TreeSelection
  {
    public Selection(Command command)
    {
      this.command = command;
    }

    public void updateTree()
    {
      super.updateTree();
      // Recomputed on every tree update, so OK tracks whether the current node is a version node.
      command.setEnabled(getNode() != null && getNode() instanceof SpecNode);
    }

    private Command command;
  }

////////////////////////////////////////////////////////////////
// FilePathController
////////////////////////////////////////////////////////////////

  private static class FilePathController
    extends ValidatingTextController
  {
    protected boolean valid(String updatedText)
    {
      // A blank or empty entry counts as valid.
      if (updatedText.trim().length() == 0)
        return true;

      try
      {
        // Strips one trailing slash before parsing, matching what getDestDirPath does with the
        // final reply.
        if (updatedText.charAt(updatedText.length()-1) == '/')
          updatedText = updatedText.substring(0, updatedText.length()-1);

        FilePath path = new FilePath(updatedText);

        // Only paths rooted at station home, sys home or protected station home pass; any
        // exception while parsing counts as invalid.
        return path.isStationHomeAbsolute() || path.isSysHomeAbsolute() || path.isProtectedStationHomeAbsolute();
      }
      catch (Exception e)
      {
        return false;
      }
    }
  }
}
