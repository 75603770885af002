/*
 * Builds a workbench tree of the software registered with a provisioning network, together with a
 * button pane holding Sync, Register and Check Stations commands. The top level has one summary
 * node per installable name, and each summary has version leaves. The model keeps summaries in a
 * map sorted by name, and each summary indexes its leaves by vendor version string and keeps them
 * sorted by version. load fills the tree from a container's summary and spec properties, and
 * handleComponentEvent adds nodes as those properties appear later. The selection drives the
 * manager's spec display and enables Check Stations. Drop, Register and Sync all consult the
 * container's installable registry and register only what it lacks.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.daemon.task.CancelableDaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.software.BInstallableSummary;
import com.tridium.provisioningNiagara.software.BSoftwareContainer;
import com.tridium.provisioningNiagara.software.ProvisioningRegistry;
import com.tridium.sys.Nre;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * BSoftwareContainerTree
 */
public class BSoftwareContainerTree
  extends BTree
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
    
  public BSoftwareContainerTree()
  {
    // This constructor cannot be used: commands, selection and container lookup all need a
    // manager.
    throw new UnsupportedOperationException();
  }
  
  /** Constructor. */
  public BSoftwareContainerTree(BSupervisorSoftwareManager mgr)
  {
    // The manager is stored first because the commands and the selection reach it through this
    // field.
    this.manager = mgr;
    setModel(new Model());
    setSelection(new Selection());
    
    // Check Stations is also kept in a field so Selection.updateTree can enable and disable it.
    buttons = new BButtonPane(new Command[] {
      new SyncCommand(mgr),
      new RegisterCommand(mgr),
      checkCommand = new CheckStationsCommand(mgr),
    });
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  BButtonPane getButtons() { return buttons; }
  
  void load(BSoftwareContainer container) 
    throws Exception
  { 
    ((Model)getModel()).load(container); 
  }
  
  /**
   * Read from the manager on each call, so this can return null; dragOver and drop then refuse
   * everything.
   */
  BSoftwareContainer getSoftwareContainer() { return manager.getSoftwareContainer(); }
  
////////////////////////////////////////////////////////////////
// TransferSource/Target
////////////////////////////////////////////////////////////////
  
  public int dragOver(TransferContext cx)
  {
    if (this.getSoftwareContainer() == null)
      return 0;
    
    if (cx.isCopy() && cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark) cx.getEnvelope().getData(TransferFormat.mark);
      BObject[] objs = mark.getValues();
      
      // The drag is accepted as soon as one marked object yields an installable whose vendor
      // version is not Version.ZERO; objects that yield none are skipped.
      if (objs.length > 0)
      {
        for (BObject obj : objs)
        {
          BInstallable inst = null;
          if (obj instanceof BInstallable)
          {
            inst = (BInstallable) obj;
          }
          else if (obj instanceof BIFile)
          {
            // If the file cannot be made into an installable, inst stays null and the object is
            // passed over.
            inst = BInstallable.make((BIFile) obj);
          }
          if (inst != null && !inst.getVersion().getVendorVersion().equals(Version.ZERO)) 
          {
            // accept as copy
            return 16;
          }
        }
      }
    }
    
    return 0;
  }
  
  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    if (this.getSoftwareContainer() == null)
      return null;
    
    // The registry is fetched once, on the first installable with a version, and reused for the
    // rest of the drop.
    ProvisioningRegistry registry = null;
    if (cx.isCopy() && cx.getEnvelope().supports(TransferFormat.mark))
    {      
      Mark mark = (Mark) cx.getEnvelope().getData(TransferFormat.mark);
      BObject[] objs = mark.getValues();
      
      if (objs.length > 0)
      {
        for (BObject obj : objs)
        {
          BInstallable inst = null;
          if (obj instanceof BInstallable)
          {
            inst = (BInstallable) obj;
          }
          else if (obj instanceof BIFile)
          {
            inst = BInstallable.make((BIFile) obj);
          }
          
          if (inst != null)
          {
            // An installable with a null version only gets a warning, and the loop moves on to the
            // next object.
            if (inst.getVersion().isNull())
            {
              BDialog.warning(this, lex.getText("SoftwareContainerTree.wrongType.dlgTitle"), lex.getText("SoftwareContainerTree.wrongType.dlgMessage", new Object[] { inst }));
            }
            else
            {
              if (registry == null)
              {
                registry = this.getSoftwareContainer().getNetworkExt().getInstallableRegistry();
              }
              
              // check if already exists
              BInstallableSpec spec = BInstallableSpec.make(inst);
              // Looking up the spec's dependency tells whether this name and version are already
              // registered; if so, a warning is shown instead of registering again.
              BInstallable existing = registry.findInstallable(spec.asDependency(), manager.getTaskListener());
              if (existing == null)
              {
                DaemonSessionTask task = new DaemonSessionTask(lex, 
                    "SoftwareContainerTree.registering.title",
                    "SoftwareContainerTree.registering.message",
                    new Object[] { spec });

                // taskStarted and taskFinished bracket register, so the task is closed even if
                // register throws; the exception then leaves drop.
                try
                {
                  manager.getTaskListener().taskStarted(task);
                  registry.register(inst, null);
                }
                finally
                {
                  manager.getTaskListener().taskFinished(task);
                }
              }
              else
              {
                BDialog.warning(this, 
                    lex.getText("SoftwareContainerTree.alreadyRegistered.dlgTitle"),
                    lex.getText("SoftwareContainerTree.alreadyRegistered.dlgMessage", new Object[] {spec}));
              }
            }
          }
        }
      }
    }
    return null;
  }
  
////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////
  
  /** Handle any added childs. */
  public void handleComponentEvent(BComponentEvent event)
  {
    // property added
    if (event.getId() == BComponentEvent.PROPERTY_ADDED)
    {
      // A new spec property adds a leaf and expands its summary, creating the summary if it is
      // missing. A new summary property adds and expands the summary. Other added values are
      // ignored.
      if (event.getValue() instanceof BInstallableSpec)
      {
        VersionNode child = (((Model)(getModel())).addVersionNode((BInstallableSpec) event.getValue()));
        TreeNode parent = child.getParent();
        parent.setExpanded(true);
      }
      else if (event.getValue() instanceof BInstallableSummary)
      {
        SummaryNode child = (((Model)(getModel())).addSummaryNode((BInstallableSummary) event.getValue()));
        child.setExpanded(true);
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////
  
  private class Model extends TreeModel
  {
  
////////////////////////////////////////////////////////////////
// TreeModel
////////////////////////////////////////////////////////////////
    
    public Model() { }
  
    /**
     * Because the map is a ConcurrentSkipListMap, root n is the n-th summary in ascending name
     * order.
     */
    public int getRootCount() { return summaryByName.size(); }
    
    public TreeNode getRoot(int n) 
    {
      // The values are copied to an array on every call, so n must be below getRootCount.
      Object[] array = summaryByName.values().toArray();
      return (TreeNode)array[n]; 
    }
    
//////////////////////////////////////////////////////////////////
// Root
//////////////////////////////////////////////////////////////////
    
    public void load(BSoftwareContainer container)
    {
      // Only BInstallableSummary properties are visited; each summary then adds its own spec
      // properties.
      SlotCursor<Property> cursor = container.getProperties(); 
      while (cursor.next(BInstallableSummary.class))
        addSummaryNode((BInstallableSummary) cursor.get());
    }
    
    /**
     * Synchronized with addSummaryNode so that the get-then-put pair cannot create a name's
     * summary twice.
     */
    public synchronized VersionNode addVersionNode(BInstallableSpec spec)
    {
      SummaryNode kid = getSummaryNode(spec.getInstallableName());
      if (kid == null)
      {
        // No summary object exists yet, so the summary's name and type are taken from the spec.
        kid = new SummaryNode(this, spec.getInstallableName(), spec.getInstallableType());
        summaryByName.put(spec.getInstallableName(), kid);
      }
      return kid.addVersionNode(spec);
    }
    
    public VersionNode getVersionNode(BInstallableSpec spec)
    {
      SummaryNode kid = getSummaryNode(spec.getInstallableName());
      // Leaves are matched by vendor version string, not by the full Version.
      return kid == null ? null : kid.getVersionNode(spec.getVersion().getVendorVersionString());
    }
    
    public synchronized SummaryNode addSummaryNode(BInstallableSummary summary)
    {
      SummaryNode kid = getSummaryNode(summary.getInstallableName());
      if (kid == null)
      {
        kid = new SummaryNode(this, summary);
        summaryByName.put(summary.getInstallableName(), kid);
      }
      // Runs for new and existing summaries alike; existing leaves survive because
      // SummaryNode.addVersionNode skips versions it already holds.
      kid.load(summary);
      return kid;
    }
    
    public SummaryNode getSummaryNode(String installableName)
    {
      return summaryByName.get(installableName);
    }

    /**
     * Sorted by name, and safe for readers while nodes are being added.
     */
    private Map<String, SummaryNode> summaryByName = new ConcurrentSkipListMap<String, SummaryNode>();
    
  }

////////////////////////////////////////////////////////////////
// SummaryNode
////////////////////////////////////////////////////////////////
  
  private class SummaryNode extends TreeNode
    implements Comparable<SummaryNode>
  {
    /**
     * Used for summaries loaded from a container; the private constructor serves
     * Model.addVersionNode.
     */
    public SummaryNode(Model root, BInstallableSummary summary) 
    { 
      this(root, summary.getInstallableName(), summary.getInstallableType()); 
    }
    
    private SummaryNode(Model root, String installableName, BTypeSpec installableType)
    { 
      super(root); 
      this.installableName = installableName; 
      this.installableType = installableType;  
    }
 
    public void updateTree()
    {
      // Re-sorts the leaves with VersionNode.compareTo and then refreshes the whole model.
      kids.sort(Comparator.naturalOrder());
      getModel().updateTree();
    }

////////////////////////////////////////////////////////////////
// TreeNode
////////////////////////////////////////////////////////////////

    public int getChildCount() { return kids.size(); }

    @Override
    public TreeNode getChild(int n) { return kids.get(n); }
    
    public String getText() { return installableName; }
    
    public BImage getIcon() { return BImage.make(installableType.getTypeInfo().getIcon(null)); }
    
////////////////////////////////////////////////////////////////
// Comparable
////////////////////////////////////////////////////////////////
    
    @Override
    public int compareTo(SummaryNode that)
    {
      // Plain String.compareTo, so case counts in the ordering.
      return getInstallableName().compareTo(that.getInstallableName());
    }

////////////////////////////////////////////////////////////////
// Version Leaves
////////////////////////////////////////////////////////////////
    
    public void load(BInstallableSummary summary)
    {
      SlotCursor<Property> cursor = summary.getProperties(); 
      // Only BInstallableSpec properties become leaves.
      while (cursor.next(BInstallableSpec.class))
        addVersionNode((BInstallableSpec) cursor.get());
    }
    
    public synchronized VersionNode addVersionNode(BInstallableSpec spec)
    {
      // A spec whose vendor version string already has a leaf returns that leaf unchanged.
      VersionNode kid = getVersionNode(spec.getVersion().getVendorVersionString());
      if (kid == null)
      {
        kid = new VersionNode(this, spec);
        leafByVersion.put(spec.getVersion().getVendorVersionString(), kid);
        // kids keeps display order and leafByVersion is the lookup index, so both must be updated
        // together.
        kids.add(kid);
        // Every new leaf re-sorts and refreshes the tree, so loading a summary with N specs
        // refreshes N times.
        updateTree();
      }
      return kid;
    }
    
    public VersionNode getVersionNode(String vendorVersionString)
    {
      return leafByVersion.get(vendorVersionString);
    }
    
    public VersionNode getLatestVersionNode()
    {
      VersionNode result = null;
      Version resultVersion = null;
      // The first key always becomes the candidate, and each later key replaces it only when its
      // parsed Version compares greater; the result is null when the summary has no leaves.
      Iterator it = leafByVersion.keySet().iterator();
      while (it.hasNext())
      {
        String checkVersionString = (String)it.next();
        Version checkVersion = new Version(checkVersionString);
        if (result == null || checkVersion.compareTo(resultVersion) > 0)
        {
          resultVersion = checkVersion;
          result = leafByVersion.get(checkVersionString);
        }
      }
      return result;
    }
    
    public String getInstallableName() 
    {
      return installableName; 
    }
    
    private List<VersionNode> kids = new ArrayList<VersionNode>();
    private Map<String, VersionNode> leafByVersion = new HashMap<String, VersionNode>();
    private String installableName;
    private BTypeSpec installableType;
  }

  private class VersionNode extends TreeNode
    implements Comparable<VersionNode>
  {
    
    public VersionNode(SummaryNode parent, BInstallableSpec spec)
    {
      super(parent); 
      this.spec = spec;
    }
    
    public int compareTo(VersionNode that)
    {
      // Orders by the full Version, which is what updateTree sorts leaves by.
      return this.getInstallableSpec().getVersion().compareTo(that.getInstallableSpec().getVersion());
    }

    public String getText() { return spec.getVersion().toString(); }
    
    public BImage getIcon() { return BImage.make(spec.getInstallableType().getTypeInfo().getIcon(null)); }
    
    public int getChildCount() { return 0; }
    
    public TreeNode getChild(int n)
    {
      // Leaves report no children, so any call here is a bad index.
      throw new IllegalStateException();  // means we got bad child index
    }
    
    public BInstallableSpec getInstallableSpec() { return spec; }
    
    public BInstallable getInstallable() throws Exception
    { 
      // The installable is resolved through the provisioning service relative to the container,
      // then cached; a null result is not cached, so later calls search again.
      if (installable == null)
      {
        BProvisioningNiagaraNetworkExt prov = (BProvisioningNiagaraNetworkExt) BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(getSoftwareContainer());
        ProvisioningRegistry registry = prov.getInstallableRegistry();
        installable = registry.findInstallable(spec.asDependency(), manager.getTaskListener()); 
      }
      return installable; 
    }
    
    public void showDetails()
    {
      manager.showSpec(spec);
    }
    
    public void checkStations(BWidget owner) throws Exception
    {
      // Resolves the installable first, so lookup errors reach the command's error handler.
      manager.checkStations(this.getInstallable());
    }

    private BInstallableSpec spec;
    private BInstallable installable = null;
  }
  
  ////////////////////////////////////////////////////////////////
  // Selection
  ////////////////////////////////////////////////////////////////
  
  private class Selection extends TreeSelection
  {
    
    public Selection() { }

    public void updateTree()
    {
      // The superclass update runs first so getNodes reflects the new selection.
      super.updateTree();
      
      TreeNode[] nodes = getNodes();
      // An empty selection and a multiple selection are handled alike: the spec display is cleared
      // and Check Stations is disabled.
      if (nodes.length == 0)
      {
        manager.showSpec(null);
        checkCommand.setEnabled(false);
      }
      else if (nodes.length > 1)
      {
        manager.showSpec(null);
        checkCommand.setEnabled(false);
      }
      else
      {
        // With exactly one node, Check Stations is enabled for a leaf or a summary, but a spec is
        // shown only for a leaf.
        checkCommand.setEnabled(true);
        if (nodes[0] instanceof VersionNode)
        {
          ((VersionNode)nodes[0]).showDetails();
          
        }
        else
        {
          manager.showSpec(null);
        }
      }
    }
  }
  
  private class SyncCommand extends AsyncCommand
  {
    public SyncCommand(BWidget owner)
    {
      super(owner, BSoftwareContainerTree.this.getLexicon(), "SoftwareContainerTree.syncCommand");
    }

    public void doInvokeAsync()
    {
      // The model is used below to test which local installables already have a leaf in the tree.
      Model model = (Model) getModel();
      
      try
      {
        ProvisioningRegistry registry = getSoftwareContainer().getNetworkExt().getInstallableRegistry();
        registry.findInstallable(BDependency.forModule("baja"), manager.getTaskListener());
        
        // The platform service is resolved relative to the manager's container.
        BSystemPlatformService platSvc = (BSystemPlatformService) BOrd.make("service:platform:SystemPlatformService").get(manager.getSoftwareContainer());
        platSvc.lease(4, 500L);
        // nothing to sync when the platform is this very installation
        if (!(platSvc.getHostId().equals(Nre.getHostId()) && platSvc.getBajaHome().equals(Sys.getNiagaraHome().getAbsolutePath())))
        {
          // Maps each spec that is missing from the tree to the local installable it came from.
          Map<BInstallableSpec, BInstallable> toSync = new HashMap<>();
          
          CancelableDaemonSessionTask task = new CancelableDaemonSessionTask(lex, 
              "SoftwareContainerTree.checking.title",
              "");
          // Setting the task to immediate happens before it is started.
          task.setImmediate(true);
          manager.getTaskListener().taskStarted(task);
          try
          {
            // Walks every installable in the local registry, updating the task message for each
            // one, and stops early on cancel.
            try (IterableCursor cur = LocalInstallableRegistry.getInstance().getInstallables(false, manager.getTaskListener()))
            {
              while (cur.next() && !task.isCanceled())
              {
                BInstallable inst = (BInstallable) cur.get();
                BInstallableSpec spec = BInstallableSpec.make(inst);
                task.setMessage(lex.getText("SoftwareContainerTree.checking.message", new Object[] { spec }));
                manager.getTaskListener().taskUpdated(task);
                // The test uses the tree's leaves, by name and vendor version string, not the
                // remote registry.
                if (model.getVersionNode(spec) == null)
                {
                  toSync.put(spec, inst);
                }
              }
            }
          }
          finally
          {
            // The checking task is closed in finally, before any dialog appears.
            manager.getTaskListener().taskFinished(task);
          }
          
          // A canceled check shows nothing and registers nothing.
          if (!task.isCanceled())
          {
            
            if (toSync.size() == 0)
            {
              BDialog.message(getOwner(), lex.getText("SoftwareContainerTree.syncCommand.upToDate.dlgTitle"), lex.getText("SoftwareContainerTree.syncCommand.upToDate.dlgMessage"));
            }
            else
            {
              // The dialog lists each queued spec indented between header and footer text, in a
              // scroll pane fixed at 350 wide and 250 to 500 high.
              BIndentPane pane = new BIndentPane();
              pane.add(lex.getText("SoftwareContainerTree.syncCommand.register.dlgHeader"));
              pane.indent();
              for (Iterator iter = toSync.keySet().iterator(); iter.hasNext(); )
              {
                pane.add(((BInstallableSpec)iter.next()).toString());
              }
              pane.unindent();
              pane.add(lex.getText("SoftwareContainerTree.syncCommand.register.dlgFooter"));
              BBrush bgcolor = Theme.scrollPane().getControlBackground();
              BScrollPane scrollpane = new BScrollPane(new BBorderPane(pane, 4.0D, 4.0D, 4.0D, 4.0D));
              scrollpane.setViewportBackground(bgcolor);
              scrollpane.setBorderPolicy(BScrollBarPolicy.asNeeded);
              BConstrainedPane constrained = new BConstrainedPane(scrollpane); 
              constrained.setMinSize(350, 250);
              constrained.setMaxSize(350, 500);
              if (BDialog.confirm(getOwner(), lex.getText("SoftwareContainerTree.syncCommand.register.dlgTitle"), constrained) == BDialog.YES)
              {
                // A new cancelable task replaces the checking task for the registration phase.
                task = new CancelableDaemonSessionTask(lex, 
                    "SoftwareContainerTree.registering.title",
                    "");
                manager.getTaskListener().taskStarted(task);
                try
                {
                  for (Iterator iter = toSync.keySet().iterator(); iter.hasNext(); )
                  {
                    // Cancel is checked before each registration, so specs registered earlier stay
                    // registered.
                    if (task.isCanceled())
                    {
                      break;
                    }
                    BInstallableSpec spec = (BInstallableSpec)iter.next();
                    BInstallable inst = toSync.get(spec);
                    
                    task.setMessage(lex.getText("SoftwareContainerTree.registering.message", new Object[] { spec }));
                    manager.getTaskListener().taskUpdated(task);
                    // An exception from register ends the loop; the task is closed and the error
                    // goes to CommandUtil.error.
                    registry.register(inst, null);
                  }
                }
                finally
                {
                  manager.getTaskListener().taskFinished(task);
                }
              }
            }
          }
        }
        else
        {
          BDialog.message(getOwner(), lex.getText("SoftwareContainerTree.syncCommand.upToDate.dlgTitle"), lex.getText("SoftwareContainerTree.syncCommand.upToDate.dlgMessage"));
        }
      }
      catch (Exception e)
      {
        // Failures from the lookup, the platform service or registration are all reported here.
        CommandUtil.error(this, e);
      }
    }

  }
  
private class RegisterCommand extends AsyncCommand
{
  public RegisterCommand(BWidget owner)
  {
    super(owner, BSoftwareContainerTree.this.getLexicon(), "SoftwareContainerTree.registerCommand");
  }

  public void doInvokeAsync()
  {
    try
    {      
      BOrd fileOrd = BFileChooser.showOpen(getOwner());
      // A null ord means the chooser was dismissed, and nothing happens.
      if (fileOrd != null)
      {
        // A chosen ord that does not resolve to a BIFile throws here and is reported by the catch.
        BInstallable inst = BInstallable.make((BIFile) fileOrd.get());
        // If no installable can be made, or its version is null, the wrong-type warning names the
        // chosen ord.
        if (inst != null && !inst.getVersion().isNull()) 
        {
          ProvisioningRegistry registry = getSoftwareContainer().getNetworkExt().getInstallableRegistry();
          
          // check if already exists
          BInstallableSpec spec = BInstallableSpec.make(inst);
          // The same duplicate check as drop: an existing name and version gets a warning instead
          // of a registration.
          BInstallable existing = registry.findInstallable(spec.asDependency(), manager.getTaskListener());
          if (existing == null)
          {
            DaemonSessionTask task = new DaemonSessionTask(lex, 
                "SoftwareContainerTree.registering.title",
                "SoftwareContainerTree.registering.message",
                new Object[] { spec });

            try
            {
              manager.getTaskListener().taskStarted(task);
              registry.register(inst, null);
            }
            finally
            {
              manager.getTaskListener().taskFinished(task);
            }
          }
          else
          {
            BDialog.warning(getOwner(), 
                lex.getText("SoftwareContainerTree.alreadyRegistered.dlgTitle"),
                lex.getText("SoftwareContainerTree.alreadyRegistered.dlgMessage", new Object[] {spec}));
          }
        }
        else
        {
          BDialog.warning(getOwner(), lex.getText("SoftwareContainerTree.wrongType.dlgTitle"), lex.getText("SoftwareContainerTree.wrongType.dlgMessage", new Object[] { fileOrd }));
        }
      }
    }
    catch (Exception e)
    {
      CommandUtil.error(this, e);
    }
  }

}
  
private class CheckStationsCommand extends AsyncCommand
{
  public CheckStationsCommand(BWidget owner)
  {
    super(owner, BSoftwareContainerTree.this.getLexicon(), "SoftwareContainerTree.checkStationsCommand");
    // Starts disabled until Selection.updateTree sees exactly one node.
    setEnabled(false);
  }

  public void doInvokeAsync()
  {
    try
    {
      // Takes the first selected node; the command is only enabled when exactly one node is
      // selected.
      TreeNode n = getSelection().getNodes()[0];
      if (n instanceof VersionNode)
      {
        ((VersionNode)n).checkStations(getOwner());
      }
      else
      {
        ((SummaryNode)n).getLatestVersionNode().checkStations(getOwner());
      }
    }
    catch (Exception e)
    {
      CommandUtil.error(this, e);
    }
  }

}
  
  /**
   * Shared by all instances for dialog texts and task titles and messages.
   */
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSoftwareContainerTree.class);
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BSupervisorSoftwareManager manager;
  private BButtonPane buttons;
  private CheckStationsCommand checkCommand;
  
}
