/*
 * Turns whatever the user supplied for a station into a batch-job step that puts software onto it.
 * makeStep branches on the runtime type of output. A plain file becomes a file-copy step after a
 * destination prompt, and an unversioned installable becomes a direct install step. A versioned
 * installable file is registered, then shares the install-by-spec path with summaries (after a
 * version prompt), specs and nav nodes. If none of these yields a spec, a tree dialog lists every
 * summary with its specs. In that dialog the Selection and Controller classes share the OK
 * command, which is enabled and fired only for spec nodes.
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

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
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
import javax.baja.util.Array;

public class BInstallSoftwareFactory
    extends BStationStepFactory
{

  /**
   * Shared instance; BCopyFileFactory delegates its makeStep to this object.
   */
  public static final BInstallSoftwareFactory INSTANCE = new BInstallSoftwareFactory();
  public static final Type TYPE = Sys.loadType(BInstallSoftwareFactory.class);
   
  public Type getType() { return TYPE; }
  protected BInstallSoftwareFactory() {}
  
  public String getDescription(Context ctx)
  {
    return lex.getText("InstallSoftwareFactory.description");
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("backup.png");

////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  public BJobStep makeStep(BWidget parent, BBatchJob batch, BObject ioOrd, BObject output, 
      Context cx)
    throws Exception
  {
    // The extension is resolved through a service ord relative to ioOrd; if the object found is of
    // another type the cast throws ClassCastException.
    BProvisioningNiagaraNetworkExt ext = 
      (BProvisioningNiagaraNetworkExt) BOrd.make("service:provisioningNiagara:"
          +"ProvisioningNiagaraNetworkExt").get(ioOrd);
      
    // spec stays null when output is none of the four handled types, null included, which leads to
    // the software tree prompt further down.
    BInstallableSpec spec = null;
    if (output instanceof BIFile)
    {
      BIFile file = (BIFile)output;

      // A non-null result that reports itself invalid is refused with an error dialog, and no step
      // is made.
      BInstallable find = ext.getSoftware().getInstallable(file);
      if (find != null && !find.getIsValid()) 
      {
        BDialog.error(parent, 
            lex.getText("InstallSoftwareFactory.badInstallable.dlgTitle"),
            lex.getText("InstallSoftwareFactory.badInstallable.dlgMessage"));
        return null;
      }
      // Check if the file is an installable
      else if (find == null) 
      {
        // A file that passes isInstallableFile but was not matched above gets the same error, so
        // only files that are not installables reach the copy branch.
        if (BInstallable.isInstallableFile(file))
        {
          BDialog.error(parent, 
              lex.getText("InstallSoftwareFactory.badInstallable.dlgTitle"),
              lex.getText("InstallSoftwareFactory.badInstallable.dlgMessage"));
          return null;
        }
        else
        {
          // installing a non-installable file
          if (batch != null && !(BOrd.toSession(batch).equals(file.getFileSpace().getSession()))) 
          {
            // Fail any install steps in which the local file and the batch job aren't in the 
            // same session
            BDialog.error(parent, 
                lex.getText("InstallSoftwareFactory.badFileSession.dlgTitle"),
                lex.getText("InstallSoftwareFactory.badFileSession.dlgMessage"));
            return null;
          }
          
          // A null path means the prompt was cancelled, so no step is returned.
          FilePath toDir = getDestDirPath(file.getFilePath(), parent);
          if (toDir == null) return null;
          BFileCopyStep step = new BFileCopyStep(file, toDir);
          // Each returned step is stamped with this factory's type spec; BCopyFileFactory
          // overwrites the stamp after delegating here.
          step.setFactoryType(getType().getTypeSpec());
          return step;
        }
      }
      
      // Without a part there is no dependency to look up in the registry, so the install runs
      // straight from the file's own session.
      if (find.getPart() == null)  // unversioned
      {
        BInstallStep step = new BInstallStep(find, file.getFileSpace().getSession(), true);
        step.setFactoryType(getType().getTypeSpec());
        return step;
      }
      
      // if not already in registry, register here
      ProvisioningRegistry reg = ext.getInstallableRegistry();
      // The registry is searched by a dependency built from the part, so an installable is
      // registered at most once. It goes through registerLocal when the file lives in the
      // station's own session, and through register otherwise.
      if (reg.findInstallable(BDependency.forPart(find.getPart()), null) == null)
      {
        if (file.getFileSpace().getSession().equals(BOrd.toSession(ext)))  // in station
        {
          reg.registerLocal(find, null);          
        }
        else
        {
          reg.register(find, null);
        }
      }
      
      // Versioned files drop through to the shared install-by-spec step at the end of the method.
      spec = BInstallableSpec.make(find);
    }
    else if (output instanceof BInstallableSummary)
    {
      BInstallableSummary summary = (BInstallableSummary) output;
      BVersion[] versions = summary.getVersions();
      
      BVersion version = null;
      // One version is taken without asking. Zero versions leave version null, so the method
      // returns null. Two or more open the list dialog.
      if (versions.length == 1) 
      {
        version = versions[0];
      }
      else if (versions.length > 1)
      {
        // prompt to select version
        BList list = new BList();
        for (int i = 0; i < versions.length; i++)
        {
          list.addItem(versions[i]);
        }
        CommandBindings b = new CommandBindings();
        DialogCommand ok = DialogCommand.makeOk(parent);
        DialogCommand cancel = DialogCommand.makeCancel(parent);
        // OK is enabled only while exactly one list item is selected, and a double-click runs OK.
        b.addCommand(ok, BCommandEnablePolicy.singleSelection);
        b.addCommand(cancel, BCommandEnablePolicy.always);
        b.setDoubleClickCommand(ok);
        list.setController(new CommandBindings.ListController(b));
        list.setSelection(new CommandBindings.ListSelection(b));
        
        BLabel label = 
            new BLabel(lex.getText("InstallSoftwareFactory.chooseVersion.dlgMessage", 
                new Object[] { summary.getInstallableName() }));
        label.setHalign(BHalign.left);
        BEdgePane edge1 = new BEdgePane(label, new BBox(300.0, 0.0), new BBox(0.0, 200.0), null, 
            new BBorderPane(new BBorderPane(list, BBorder.inset, BInsets.DEFAULT),
                10.0, 0.0, 4.0, 0.0));
        
        
        // The selected version is read only when the dialog returns 1; any other result leaves
        // version null and ends the method below.
        if (1 == BCommandDialog.open(
            parent, 
            lex.getText("InstallSoftwareFactory.chooseVersion.dlgTitle"), 
            new BBorderPane(edge1, 4.0, 10.0, 4.0, 10.0),
            new DialogCommand[] { ok, cancel }))
        {
          version = (BVersion) list.getSelectedItem();
        }

      }
      
      if (version == null) return null;
      
      spec = summary.getInstallableSpec(version);
    }
    else if (output instanceof BInstallableSpec)
    {
      spec = (BInstallableSpec)output;
    }
    else if (output instanceof BInstallableNavNode)
    {
      spec = ((BInstallableNavNode) output).getInstallableSpec();
    }
    
    // Reached when output matched no branch above or when a branch produced a null spec.
    if (spec == null)
    {
      // prompt user to pick an installable version from the software tree
	  BTree tree = new BTree(new Model(ext));
	    
	  DialogCommand ok = DialogCommand.makeOk(parent);
	  // OK starts disabled; Selection enables it only while a SpecNode is selected, and the cast
	  // to SpecNode below depends on that.
	  ok.setEnabled(false);
	  DialogCommand cancel = DialogCommand.makeCancel(parent);
	  
	  tree.setSelection(new Selection(ok));
	  tree.setController(new Controller(ok));
	  
	  BLabel label = 
          new BLabel(lex.getText("InstallSoftwareFactory.chooseSoftware.dlgMessage"));
	  label.setHalign(BHalign.left);
	  
	  BConstrainedPane constrainedPane = new BConstrainedPane(new BEdgePane(label, null, null,
	      null, new BBorderPane(new BBorderPane(new BScrollPane(tree), BBorder.inset,
	          BInsets.DEFAULT), 10.0, 0.0, 4.0, 0.0)));
	  // The tree is shown at a fixed 300 by 200 size inside a scroll pane.
	  constrainedPane.setFixedSize(300.0, 200.0);
	  
	  // Any result other than 1 ends the method without a step.
	  if (1 != BCommandDialog.open(
	      parent, 
          lex.getText("InstallSoftwareFactory.chooseSoftware.dlgTitle"), 
          new BBorderPane(constrainedPane, 4.0, 10.0, 4.0, 10.0),
		  new DialogCommand[] { ok, cancel }))
	  {
		  return null;
		}
	  // The node is cast to SpecNode with no check: OK can only be pressed, or fired by
	  // Controller, while a SpecNode is selected.
	  TreeSelection ts = (TreeSelection)tree.getSelection();
	  TreeNode tn = ts.getNode();
	  SpecNode sn = (SpecNode)tn;
	  BInstallableSpec bis = sn.getInstallableSpec();
	  spec = bis;
    }

    // Every path that produced a spec ends here in a single install-by-spec step.
    BInstallBySpecStep step = new BInstallBySpecStep(spec);
    step.setFactoryType(getType().getTypeSpec());

    return step;
  }
  
  /**
   * Proposes the file's parent directory when the path is station-home or sys-home absolute, and
   * "^" otherwise. The user edits the proposal under FilePathController's check, and a trailing
   * slash is removed before parsing. Returns null when the prompt gives back null.
   */
  private FilePath getDestDirPath(FilePath old, BWidget parent)
  {
    String outDir = null;
    if (old.isStationHomeAbsolute() || old.isSysHomeAbsolute())
    {
      outDir = old.getParent().getBody();
    }
    else
    {
      outDir = "^";
    }
      
   outDir = BStringPromptDialog.getString(parent,
        null,
        lex.getText("InstallSoftwareFactory.destDir.dlgTitle"),
        lex.getText("InstallSoftwareFactory.destDir.dlgMessage", 
            new Object[] { old.getName() }), 
            outDir,
        new FilePathController(), true);
    
    // Only one trailing slash is removed: "^shared/" becomes "^shared" before it is parsed as a
    // FilePath.
    if (outDir != null 
     && outDir.length() > 0
     && outDir.charAt(outDir.length()-1) == '/')
    {
      outDir = outDir.substring(0,  outDir.length()-1);
    }
   
    return outDir == null ? null : new FilePath(outDir);
  }
  
  /**
   * Accepts blank input, or a path that is station-home or sys-home absolute once one trailing
   * slash is removed.
   */
  private static class FilePathController
      extends ValidatingTextController
  {
    protected boolean valid(String str)
    {
      // Whitespace-only text also passes, because it is trimmed before the length check.
      if (str.trim().length() == 0) return true;  // allow empty string
      
      try
      {
        String s = str;
        if (s.charAt(s.length() - 1) == '/')
          s = s.substring(0, s.length() - 1);            
        FilePath fp = new FilePath(s);
        if (fp.isStationHomeAbsolute() || fp.isSysHomeAbsolute())
                return true;
      }
      catch (Exception e) { }
      
      return false;
    }
    
  }
  
////////////////////////////////////////////////////////////////
// Tree nodes and model
////////////////////////////////////////////////////////////////
  
  private static class SpecNode
      extends TreeNode
  {
    public SpecNode(SummaryNode topLevel, BInstallableSpec spec) 
    { 
      super(topLevel);
      this.spec = spec;
    }
    
    private BInstallableSpec spec;

    /**
     * Spec nodes are leaves labelled with their version only; their parent SummaryNode supplies
     * the installable's name.
     */
    public String getText() { return spec.getVersion().toString(null); }

    public int getChildCount() { return 0; }
    public TreeNode getChild(int index) { return null; }
    
    public BImage getIcon() { return BImage.make(spec.getIcon()); }
    
    public BInstallableSpec getInstallableSpec() { return spec; }
  }
  
  private static class SummaryNode
      extends TreeNode
  {
    public SummaryNode(Model model, BInstallableSummary summary) { super(model); this.summary = summary; }
    
    private BInstallableSummary summary;
    private Array children = null;

    public String getText() { return summary.toString(null); }

    public int getChildCount() { return getChildren().size(); }
    public TreeNode getChild(int index) { return (TreeNode) getChildren().get(index); }
    
    public BImage getIcon() { return BImage.make(summary.getIcon()); }
    
    /**
     * Built on first use and then cached: one SpecNode for each BInstallableSpec property of the
     * summary, in slot order. Later changes to the summary are not picked up.
     */
    private Array getChildren()
    {
      if (children == null)
      {
        children = new Array(SpecNode.class);
        for (SlotCursor sc = summary.getProperties(); sc.next(BInstallableSpec.class);)
        {
          children.add(new SpecNode(this, (BInstallableSpec) sc.get()));
        }
      }
      return children;
    }
  }
  
  private static class Model
      extends TreeModel
  {
    public Model(BProvisioningNiagaraNetworkExt ext)
    {
      // The extension is leased before its software properties are read, because the tree walks
      // summaries and their specs below it.
      ext.lease(4);  // lease depth
      roots = new Array(SummaryNode.class);
      // Roots are made once, here: one SummaryNode for each BInstallableSummary property of the
      // software container.
      for (SlotCursor sc = ext.getSoftware().getProperties(); sc.next(BInstallableSummary.class);)
      {
        roots.add(new SummaryNode(this, (BInstallableSummary) sc.get()));
      }
    }
    
    private Array roots;

    public int getRootCount() { return roots.size(); }
    public TreeNode getRoot(int index) { return (TreeNode) roots.get(index); }
  }

  private static class Controller
      extends TreeController
  {
    public Controller(Command ok) { this.command = ok; }
    
    private Command command;
    
    /**
     * A select action on a spec node runs OK directly, closing the dialog with that spec; on other
     * nodes it does nothing.
     */
    protected void doSelectAction(TreeNode tn, double x, double y)
    {
      if (tn != null && tn instanceof SpecNode)
      {
        command.invoke();
      }
    }
  }

  private static class Selection
      extends TreeSelection
  {
    public Selection(Command ok) { this.command = ok; }
    
    private Command command;
    
    /**
     * After the base class updates the tree, OK is re-enabled or disabled so it is pressable only
     * while a SpecNode is selected.
     */
    public void updateTree()
    {
      super.updateTree();
      command.setEnabled(getNode() != null && getNode() instanceof SpecNode);
    }
  }

}
