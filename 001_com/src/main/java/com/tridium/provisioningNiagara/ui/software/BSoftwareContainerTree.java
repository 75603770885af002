/*
 * Shows the software registered in a provisioning software container as a two-level tree. Each
 * root is one installable name, kept in name order, and each leaf beneath it is one vendor
 * version. load fills the tree from the container's summary properties, and handleComponentEvent
 * grows it as specs or summaries are added. Model, SummaryNode and VersionNode keep name and
 * version maps, so a repeated entry reuses its existing node. Installables reach the registry by a
 * drop onto the tree, by a file picked with the register command, or by the sync command, which
 * offers every local installable that has no leaf yet. Selection changes drive the manager's
 * detail view and enable the check-stations command.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.LocalInstallableRegistry;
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
import com.tridium.ui.theme.Theme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.file.BIFile;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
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
import javax.baja.util.Array;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

public class BSoftwareContainerTree
  extends BTree
{

  //region Constructor

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BSoftwareContainerTree()
  {
    // Construction without a manager is refused, because the commands, the drop path and the
    // selection handler all reach the manager through this tree.
    throw new UnsupportedOperationException();
  }

  /**
   * The model and the selection each keep a back reference to this tree. The buttons are ordered
   * sync, register, check, and the check command is also held in checkCommand so Selection can
   * toggle it.
   */
  public BSoftwareContainerTree(BSupervisorSoftwareManager manager)
  {
    this.manager = manager;

    setModel(new Model(this));
    setSelection(new Selection(this));
    this.buttons = new BButtonPane(new Command[] {
      new SyncCommand(this, manager),
      new RegisterCommand(this, manager),
      checkCommand = new CheckStationsCommand(this, manager),
    });
  }

  //endregion

  //region Buttons

  ////////////////////////////////////////////////////////////////
  // Buttons
  ////////////////////////////////////////////////////////////////

  BButtonPane getButtons()
  {
    return buttons;
  }

  //endregion

  //region Load

  ////////////////////////////////////////////////////////////////
  // Load
  ////////////////////////////////////////////////////////////////

  void load(BSoftwareContainer softCont)
    throws Exception
  {
    ((Model)getModel()).load(softCont);
  }

  //endregion

  //region Drag & Drop

  ////////////////////////////////////////////////////////////////
  // Drag & Drop
  ////////////////////////////////////////////////////////////////

  BSoftwareContainer getSoftwareContainer()
  {
    // Reads the container through the manager on every call, so drag and drop see whichever
    // container the manager holds at that moment, which may be null before one is loaded.
    return this.manager.getSoftwareContainer();
  }

  /**
   * Accepts a copy drop that carries a mark as soon as any one marked object is an installable, or
   * is a file that makes one, whose vendor version differs from Version.ZERO. Objects that are
   * neither installables nor files are passed over.
   */
  public int dragOver(TransferContext cx)
  {
    // 0 rejects the drop, 16 accepts it
    if (getSoftwareContainer() == null)
    {
      return 0;
    }
    if (cx.isCopy() &&
        cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      BObject[] objs = mark.getValues();
      if (objs.length > 0)
      {
        for (int i = 0; i < objs.length; i++)
        {
          BInstallable inst = null;
          if(objs[i] instanceof BInstallable)
          {
            inst = (BInstallable)objs[i];
          }
          else if(objs[i] instanceof BIFile)
          {
            // The null check below skips any file that make does not turn into an installable.
            inst = BInstallable.make((BIFile)objs[i]);
          }
          if(inst != null)
          {
            if(!inst.getVersion().getVendorVersion().equals(Version.ZERO))
            {
              return 16;
            }
          }

        }
      }
    }
    return 0;
  }

  /**
   * Registers each marked installable the registry lacks and warns for each one with a null
   * version or one already registered. Whenever it returns normally it returns null, so no undo
   * artifact is produced.
   */
  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    if (getSoftwareContainer() == null)
    {
      return null;
    }
    // Fetched from the network extension on the first installable that passes the version test,
    // then reused for the rest of the same drop.
    ProvisioningRegistry reg= null;
    if (cx.isCopy() &&
        cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      BObject[] objs = mark.getValues();
      if (objs.length > 0)
      {
        for (int i = 0; i < objs.length; i++)
        {
          BInstallable inst = null;
          if(objs[i] instanceof BInstallable)
          {
            inst = (BInstallable)objs[i];
          }
          else if(objs[i] instanceof BIFile)
          {
            inst = BInstallable.make((BIFile)objs[i]);
          }
          if(inst != null)
          {
            // This tests the whole version, not the vendor part that dragOver checked. A rejected
            // object draws the warning, and the loop moves on to the next object.
            if(inst.getVersion().isNull())
            {
              BDialog.warning(this,
                lex.getText("SoftwareContainerTree.wrongType.dlgTitle"),
                lex.getText("SoftwareContainerTree.wrongType.dlgMessage",
                  new Object[] { inst }));
              continue;
            }
            if (reg == null)
            {
              BProvisioningNiagaraNetworkExt ext = getSoftwareContainer().getNetworkExt();
              reg = ext.getInstallableRegistry();
            }
            BInstallableSpec spec = BInstallableSpec.make(inst);
            // The lookup uses the spec as a dependency, so an installable the registry already
            // knows is reported in the else branch instead of being registered twice.
            BInstallable storedInst =
              reg.findInstallable(spec.asDependency(), manager.getTaskListener());
            if (storedInst == null)
            {
              DaemonSessionTask task = new DaemonSessionTask(lex,
                "SoftwareContainerTree.registering.title",
                "SoftwareContainerTree.registering.message", new Object[] { spec });
              // The finally makes the listener see taskFinished even when register throws; the
              // exception still leaves drop and reaches its caller.
              try
              {
                manager.getTaskListener().taskStarted(task);
                reg.register(inst, null);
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
                lex.getText("SoftwareContainerTree.alreadyRegistered.dlgMessage",
                  new Object[] { spec }));
            }
          }
        }
      }
    }
    return null;
  }

  //endregion

  //region Component Events

  ////////////////////////////////////////////////////////////////
  // Component Events
  ////////////////////////////////////////////////////////////////

  public void handleComponentEvent(BComponentEvent e)
  {
    // Only event id 1 is handled, and every other event is ignored. A new spec goes under the
    // summary node for its name, which is created if missing. A new summary is merged into any
    // root that already has its name.
    switch (e.getId())
    {
      case 1: // property added
      {
        if (e.getValue() instanceof BInstallableSpec)
        {
          BInstallableSpec addedSoftware = (BInstallableSpec)e.getValue();
          VersionNode node = ((Model)getModel()).addVersionNode(addedSoftware);
          // Expanding the parent makes the newly added version leaf visible.
          node.getParent().setExpanded(true);
        }
        else if (e.getValue() instanceof BInstallableSummary)
        {
          BInstallableSummary addedSummary = (BInstallableSummary)e.getValue();
          SummaryNode node = ((Model)getModel()).addSummaryNode(addedSummary);
          node.setExpanded(true);
        }
      }
    }
  }

  //endregion

  //region Type

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Loaded through loadClass, so a missing class surfaces as NoClassDefFoundError during static
   * initialisation.
   */
  public static final Type TYPE = Sys.loadType(loadClass("com.tridium.provisioningNiagara.ui.software.BSoftwareContainerTree"));

  //endregion

  //region Model

  ////////////////////////////////////////////////////////////////
  // Model
  ////////////////////////////////////////////////////////////////

  private static class Model extends TreeModel
  {
    /**
     * summaryByName is a TreeMap keyed by installable name, so roots come out in name order:
     * adding "b" and then "a" makes root 0 the node for "a".
     */
    public Model(BSoftwareContainerTree tree)
    {
      this.tree = tree;
      this.summaryByName = new TreeMap();
    }

    public int getRootCount()
    {
      return summaryByName.size();
    }

    public TreeNode getRoot(int index)
    {
      // The map's values are copied to an array on each call, and an index at or beyond
      // getRootCount makes the array access throw.
      return (TreeNode)summaryByName.values().toArray()[index];
    }

    /**
     * Only properties of the summary class are visited, and each one becomes a root or merges into
     * an existing one.
     */
    public void load(BSoftwareContainer softCont)
    {
      SlotCursor c = softCont.getProperties();
      while (c.next(installableSummaryClass))
      {
        addSummaryNode((BInstallableSummary)c.get());
      }
    }

    /**
     * Both add methods synchronize on the model, so a spec and a summary arriving for the same
     * name cannot each create their own root.
     */
    public synchronized VersionNode addVersionNode(BInstallableSpec toAdd)
    {
      SummaryNode s =  getSummaryNode(toAdd.getInstallableName());
      if (s == null)
      {
        // When a spec arrives before its summary, the root is built from the spec's name and type,
        // and a later summary with that name reuses it.
        s = new SummaryNode(tree, this, toAdd.getInstallableName(), toAdd.getInstallableType());
        summaryByName.put(toAdd.getInstallableName(), s);
      }
      return s.addVersionNode(toAdd);
    }

    public VersionNode getVersionNode(BInstallableSpec spec)
    {
      SummaryNode s =  getSummaryNode(spec.getInstallableName());
      // Leaves are looked up by vendor version string, the same key addVersionNode stores them
      // under; the result is null when no root has the name.
      return s == null ? null : s.getVersionNode(spec.getVersion().getVendorVersionString());
    }

    public synchronized SummaryNode addSummaryNode(BInstallableSummary toAdd)
    {
      SummaryNode node = getSummaryNode(toAdd.getInstallableName());
      if (node == null)
      {
        node = new SummaryNode(tree, this, toAdd);
        summaryByName.put(toAdd.getInstallableName(), node);
      }
      // load runs for new and existing roots alike, so a repeated summary adds only the versions
      // the node does not yet hold.
      node.load(toAdd);
      return node;
    }

    public SummaryNode getSummaryNode(String installableName)
    {
      return (SummaryNode)summaryByName.get(installableName);
    }

    private Map summaryByName;
    private final BSoftwareContainerTree tree;
  }

  //endregion

  //region SummaryNode

  ////////////////////////////////////////////////////////////////
  // SummaryNode
  ////////////////////////////////////////////////////////////////

  private static class SummaryNode extends TreeNode implements Comparable
  {
    /**
     * Takes only the summary's name and type; the summary's specs are read later by load.
     */
    public SummaryNode(BSoftwareContainerTree tree, Model parent, BInstallableSummary summary)
    {
      this(tree, parent, summary.getInstallableName(), summary.getInstallableType());
    }

    private SummaryNode(BSoftwareContainerTree tree, Model parent, String name, BTypeSpec type)
    {
      super(parent);
      this.tree = tree;
      // kids holds the VersionNode children in display order, while leafByVersion indexes the same
      // nodes by vendor version string for lookup.
      kids = new Array(versionNodeClass);
      leafByVersion = new HashMap();

      installableName = name;
      installableType = type;
    }

    public int getChildCount() { return kids.size(); }

    public TreeNode getChild(int index) { return (TreeNode)kids.get(index); }

    public String getText() { return installableName; }

    public BImage getIcon()
    {
      // The icon comes from the type info of the installable type, with no context passed to
      // getIcon.
      return BImage.make(installableType.getTypeInfo().getIcon(null));
    }

    /**
     * Roots compare by installable name; the other object must be a SummaryNode or the cast throws
     * ClassCastException.
     */
    public int compareTo(Object o)
    {
      return getInstallableName().compareTo(((SummaryNode)o).getInstallableName());
    }

    public void updateTree()
    {
      // Sorting uses VersionNode.compareTo, so leaves appear in version order; the model is then
      // told to refresh the tree.
      kids.sort();
      getModel().updateTree();
    }

    public void load(BInstallableSummary summary)
    {
      SlotCursor c = summary.getProperties();
      while (c.next(installableSpecClass))
      {
        addVersionNode((BInstallableSpec)c.get());
      }
    }

    /**
     * A vendor version string already present returns its existing leaf, which keeps the map and
     * kids in step with one leaf per version. Each new leaf triggers a resort and a tree refresh.
     */
    public synchronized VersionNode addVersionNode(BInstallableSpec spec)
    {
      VersionNode node = getVersionNode(spec.getVersion().getVendorVersionString());
      if (node == null)
      {
        node = new VersionNode(tree, this, spec);
        leafByVersion.put(spec.getVersion().getVendorVersionString(), node);
        kids.add(node);
        this.updateTree();
      }
      return node;
    }

    public VersionNode getVersionNode(String versionStr)
    {
      return (VersionNode)leafByVersion.get(versionStr);
    }

    /**
     * Parses each key into a Version and keeps the greatest by compareTo; the first key is taken
     * unconditionally because topNode is still null. For keys "4.1" and "4.2" the leaf for "4.2"
     * is returned. With no leaves the result is null.
     */
    public VersionNode getLatestVersionNode()
    {
      VersionNode topNode = null;
      Version topVersion = null;
      for (Iterator<String> it = leafByVersion.keySet().iterator(); it.hasNext();)
      {
        String versionString = (String)it.next();
        Version version = new Version(versionString);
        if (topNode == null || version.compareTo(topVersion) > 0)
        {
          topVersion = version;
          topNode = (VersionNode)leafByVersion.get(versionString);
        }
      }
      return topNode;
    }

    public String getInstallableName()
    {
      return installableName;
    }

    private String installableName;
    private BTypeSpec installableType;
    private Array kids;
    private Map leafByVersion; // String versionStr -> VersionNode

    private final BSoftwareContainerTree tree;
  }

  //endregion

  //region VersionNode

  ////////////////////////////////////////////////////////////////
  // VersionNode
  ////////////////////////////////////////////////////////////////

  private static class VersionNode extends TreeNode implements Comparable
  {
    /**
     * installable stays null until getInstallable looks it up.
     */
    public VersionNode(BSoftwareContainerTree tree, SummaryNode parent, BInstallableSpec spec)
    {
      super(parent);
      this.tree = tree;
      this.installable = null;
      this.spec = spec;
    }

    public int compareTo(Object o)
    {
      // Orders leaves by the full Version of their specs, which is the order kids.sort in
      // SummaryNode relies on.
      return getInstallableSpec().getVersion().compareTo(((VersionNode)o).getInstallableSpec().getVersion());
    }

    /**
     * The label shows the full version's text, while the parent map keys this leaf by its vendor
     * version string.
     */
    public String getText() { return spec.getVersion().toString(); }

    public BImage getIcon()
    {
      return BImage.make(spec.getInstallableType().getTypeInfo().getIcon(null));
    }

    public int getChildCount() { return 0; }

    /**
     * Leaves report no children, so any request for a child is treated as an error.
     */
    public TreeNode getChild(int index) { throw new IllegalStateException(); }

    public BInstallableSpec getInstallableSpec()
    {
      return spec;
    }

    /**
     * Resolves the network extension through the service ord relative to the software container,
     * then finds the matching installable in that extension's registry. A found installable is
     * cached; a null result is not, so the next call searches again.
     */
    public BInstallable getInstallable()
      throws Exception
    {
      if (installable == null)
      {
        BProvisioningNiagaraNetworkExt ext = (BProvisioningNiagaraNetworkExt)BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(tree.getSoftwareContainer());
        installable = ext.getInstallableRegistry().findInstallable(spec.asDependency(), tree.manager.getTaskListener());
      }
      return installable;
    }

    public void showDetails()
    {
      tree.manager.showSpec(spec);
    }

    /**
     * The installable is resolved first, so a lookup error propagates to the calling command's
     * error handler before the manager is asked to check stations.
     */
    public void checkStations(BWidget p)
      throws Exception
    {
      tree.manager.checkStations(getInstallable());
    }

    private BInstallableSpec spec;
    private BInstallable installable;
    private final BSoftwareContainerTree tree;
  }

  //endregion

  //region Selection

  ////////////////////////////////////////////////////////////////
  // Selection
  ////////////////////////////////////////////////////////////////

  private static class Selection extends TreeSelection
  {
    public Selection(BSoftwareContainerTree tree)
    {
      this.tree = tree;
    }

    /**
     * super runs first so getNodes reflects the new selection. Zero or several nodes clear the
     * detail view and disable check stations. Exactly one node enables the command, then shows the
     * spec for a leaf or clears the view for a root.
     */
    public void updateTree()
    {
      super.updateTree();
      TreeNode[] sel = getNodes();
      if (sel.length == 0)
      {
        tree.manager.showSpec(null);
        tree.checkCommand.setEnabled(false);
      }
      else if (sel.length > 1)
      {
        tree.manager.showSpec(null);
        tree.checkCommand.setEnabled(false);
      }
      else
      {
        tree.checkCommand.setEnabled(true);
        if (sel[0] instanceof VersionNode)
        {
          VersionNode version = (VersionNode)sel[0];
          version.showDetails();
        }
        else
        {
          tree.manager.showSpec(null);
        }
      }
    }

    private final BSoftwareContainerTree tree;
  }

  //endregion

  //region Commands

  ////////////////////////////////////////////////////////////////
  // Commands
  ////////////////////////////////////////////////////////////////

  private static class SyncCommand
    extends AsyncCommand
  {
    public SyncCommand(BSoftwareContainerTree tree, BWidget owner)
    {
      super(owner, tree.getLexicon(), "SoftwareContainerTree.syncCommand");
      this.tree = tree;
    }

    /**
     * Works in two phases: it scans the local registry and collects every installable with no
     * matching leaf, then lists them in a confirm dialog and registers them if the user agrees.
     * Cancelling stops the loop of whichever phase is running.
     */
    public void doInvokeAsync()
    {
      Model model = (Model)tree.getModel();
      try
      {
        // Maps each spec to its installable; as a HashMap it gives the dialog list and the
        // registration loop no fixed order.
        Map newNodes = new HashMap();

        CancelableDaemonSessionTask task =
          new CancelableDaemonSessionTask(lex, "SoftwareContainerTree.checking.title", "");
        task.setImmediate(true);
        tree.manager.getTaskListener().taskStarted(task);
        try
        {
          ClosableCursor c =
            LocalInstallableRegistry.getInstance().getInstallables(false, tree.manager.getTaskListener());
          try
          {
            // The loop ends at the end of the cursor or when the task is canceled; the finally
            // blocks close the cursor and finish the task even if an exception is thrown.
            while(c.next(installableClass) && !task.isCanceled())
            {
              BInstallable inst = (BInstallable)c.get();

              BInstallableSpec spec = BInstallableSpec.make(inst);
              task.setMessage(lex.getText("SoftwareContainerTree.checking.message", new Object[] { spec }));
              tree.manager.getTaskListener().taskUpdated(task);

              // A spec counts as new when no leaf has both the same installable name and the same
              // vendor version string.
              VersionNode node = model.getVersionNode(spec);
              if (node == null)
                newNodes.put(spec, inst);
            }
          }
          finally
          {
            c.close();
          }
        }
        finally
        {
          tree.manager.getTaskListener().taskFinished(task);
        }

        // A cancel during the scan abandons the sync without showing any dialog.
        if (task.isCanceled())
          return;

        if (newNodes.size() == 0)
        {
          BDialog.message(getOwner(),
            lex.getText("SoftwareContainerTree.syncCommand.upToDate.dlgTitle"),
            lex.getText("SoftwareContainerTree.syncCommand.upToDate.dlgMessage"));
          // With nothing left to register, the command disables itself after telling the user.
          this.setEnabled(false);
          return;
        }

        BIndentPane p = new BIndentPane();
        p.add(lex.getText("SoftwareContainerTree.syncCommand.register.dlgHeader"));
        p.indent();
        for (Iterator i = newNodes.keySet().iterator(); i.hasNext();)
        {
          BInstallableSpec toAdd = (BInstallableSpec)i.next();
          p.add(toAdd.toString());
        }
        p.unindent();
        p.add(lex.getText("SoftwareContainerTree.syncCommand.register.dlgFooter"));

        BBrush background = Theme.scrollPane().getControlBackground();
        // The list is wrapped in a padded scroll pane held between 350x250 and 350x500, so a long
        // list scrolls instead of growing the dialog.
        BScrollPane scroll = new BScrollPane(new BBorderPane(p, 4.0, 4.0, 4.0, 4.0));
        scroll.setViewportBackground(background);
        scroll.setBorderPolicy(BScrollBarPolicy.asNeeded);

        BConstrainedPane pane = new BConstrainedPane(scroll);
        pane.setMinSize(350D, 250D);
        pane.setMaxSize(350D, 500D);

        int r = BDialog.confirm(getOwner(), lex.getText("SoftwareContainerTree.syncCommand.register.dlgTitle"), pane);
        // Any other dialog result skips registration, and the collected map is dropped.
        if (r == 4) // yes
        {
          BProvisioningNiagaraNetworkExt ext = tree.getSoftwareContainer().getNetworkExt();
          ProvisioningRegistry reg = ext.getInstallableRegistry();

          CancelableDaemonSessionTask registerTask =
            new CancelableDaemonSessionTask(lex, "SoftwareContainerTree.registering.title", "");
          tree.manager.getTaskListener().taskStarted(registerTask);
          try
          {
            // Cancelling stops between items, and installables registered before the cancel stay
            // registered.
            for (Iterator i = newNodes.keySet().iterator(); i.hasNext() && !registerTask.isCanceled();)
            {
              BInstallableSpec spec = (BInstallableSpec)i.next();
              BInstallable inst = (BInstallable)newNodes.get(spec);

              registerTask.setMessage(lex.getText("SoftwareContainerTree.registering.message", new Object[] { spec }));
              tree.manager.getTaskListener().taskUpdated(registerTask);

              reg.register(inst, null);
            }
          }
          finally
          {
            tree.manager.getTaskListener().taskFinished(registerTask);
          }
        }
      }
      catch (Exception e)
      {
        // An exception from either phase, including a failed register, is reported through
        // CommandUtil and ends the command.
        CommandUtil.error(this, e);
      }
    }

    private final BSoftwareContainerTree tree;
  }

  private static class RegisterCommand
    extends AsyncCommand
  {
    public RegisterCommand(BSoftwareContainerTree tree, BWidget owner)
    {
      super(owner, tree.getLexicon(), "SoftwareContainerTree.registerCommand");
      this.tree = tree;
    }

    /**
     * Asks the user for a file; a closed chooser gives a null ord and nothing happens. A file that
     * yields no installable, or one with a null version, gets the wrong-type warning naming the
     * ord. Otherwise the same lookup then register-or-warn steps as drop run.
     */
    public void doInvokeAsync()
    {
      try
      {
        BOrd ord = BFileChooser.showOpen(getOwner());
        if(ord != null)
        {
          // The chosen ord's target is cast to BIFile, so a target that is not a file throws and
          // ends up in the catch.
          BInstallable inst = BInstallable.make((BIFile)ord.get());
          if(inst != null && !inst.getVersion().isNull())
          {
            BProvisioningNiagaraNetworkExt ext = tree.getSoftwareContainer().getNetworkExt();
            ProvisioningRegistry reg = ext.getInstallableRegistry();

            BInstallableSpec spec = BInstallableSpec.make(inst);
            BInstallable storedInst
              = reg.findInstallable(spec.asDependency(), tree.manager.getTaskListener());
            if (storedInst == null)
            {
              DaemonSessionTask task = new DaemonSessionTask(lex,
                "SoftwareContainerTree.registering.title",
                "SoftwareContainerTree.registering.message", new Object[] { spec });
              try
              {
                tree.manager.getTaskListener().taskStarted(task);
                reg.register(inst, null);
              }
              finally
              {
                tree.manager.getTaskListener().taskFinished(task);
              }
            }
            else
            {
              BDialog.warning(getOwner(),
                lex.getText("SoftwareContainerTree.alreadyRegistered.dlgTitle"),
                lex.getText("SoftwareContainerTree.alreadyRegistered.dlgMessage",
                  new Object[] { spec }));
            }
          }
          else
          {
            BDialog.warning(getOwner(),
              lex.getText("SoftwareContainerTree.wrongType.dlgTitle"),
              lex.getText("SoftwareContainerTree.wrongType.dlgMessage",
                new Object[] { ord }));
          }
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
    }

    private final BSoftwareContainerTree tree;
  }

  private static class CheckStationsCommand
    extends AsyncCommand
  {
    public CheckStationsCommand(BSoftwareContainerTree tree, BWidget owner)
    {
      super(owner, tree.getLexicon(), "SoftwareContainerTree.checkStationsCommand");
      this.tree = tree;
      // Starts disabled; Selection enables it once exactly one node is selected.
      this.setEnabled(false);
    }

    public void doInvokeAsync()
    {
      try
      {
        // Uses the first selected node, which Selection guarantees is the single selection
        // whenever the command is enabled. A summary root checks its highest-version leaf.
        TreeNode node = tree.getSelection().getNodes()[0];
        if (node instanceof VersionNode)
        {
          ((VersionNode)node).checkStations(getOwner());
        }
        else
        {
          ((SummaryNode)node).getLatestVersionNode().checkStations(getOwner());
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
    }

    private final BSoftwareContainerTree tree;
  }

  //endregion

  //region Fields

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private BSupervisorSoftwareManager manager;
  private BButtonPane buttons;
  /**
   * Kept as a field so Selection can enable or disable the command as the selection changes.
   */
  private CheckStationsCommand checkCommand;

  //endregion

  //region Class Loading

  ////////////////////////////////////////////////////////////////
  // Class Loading
  ////////////////////////////////////////////////////////////////

  static Class loadClass(String clsName)
  {
    // A ClassNotFoundException is rethrown as NoClassDefFoundError, so a missing class fails
    // static initialisation instead of leaving a null field.
    try
    {
      return Class.forName(clsName);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * These classes serve as slot filters for SlotCursor.next and as the element type of each root's
   * kids array.
   */
  static Class installableSummaryClass = loadClass("com.tridium.provisioningNiagara.software.BInstallableSummary");
  static Class installableSpecClass = loadClass("com.tridium.install.installable.BInstallableSpec");
  static Class versionNodeClass = loadClass(
    "com.tridium.provisioningNiagara.ui.software.BSoftwareContainerTree$VersionNode");
  static Class installableClass = loadClass("com.tridium.install.installable.BInstallable");

  /**
   * One shared lexicon supplies every dialog title, message and task text used by the tree and its
   * commands.
   */
  private static Lexicon lex = Lexicon.make("provisioningNiagara");

  //endregion
}
