/*
 * Shows the licenses held by a supervisor as a tree: one root node per licensed host id and one
 * leaf per vendor license under it. The tree wraps a BSupervisorLicenses store passed to load.
 * Import, export, delete, drag-and-drop and online sync change that store and then call reload.
 * Reload merges the store's current state into the existing nodes rather than rebuilding them.
 * Selection changes enable the delete command and fire valueUpdated, so a listener can re-read
 * getDetailsText. The sync command runs asynchronously and shares a canceled flag with a cancel
 * button shown in its progress dialog.
 */
package com.tridium.provisioningNiagara.ui.license;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.platform.license.BCertificateSummary;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.ExtPathFilter;
import com.tridium.platform.ui.util.FavoriteDirectory;
import com.tridium.platform.ui.util.IFilePathFilter;
import com.tridium.provisioningNiagara.license.BSupervisorLicenses;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorCertificate;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.space.Mark;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.tree.BTree;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;

public class BSupervisorLicenseTree
    extends BTree
{
    //
    // Actions
    //

    public final static Action handleSelectionModified = newAction(0, null);
    /**
     * Invoking the action runs doHandleSelectionModified; the constructor links the tree's
     * selectionModified topic to this action, so it runs on every selection change.
     */
    public void handleSelectionModified()
    {
        invoke(handleSelectionModified, null, null);
    }


    //
    // Topics
    //

    public final static Topic valueUpdated = newTopic(0, null);
    /**
     * Every call in this class passes null, so listeners get no payload and must pull state such
     * as getDetailsText from the tree themselves.
     */
    public void fireValueUpdated(BValue value) { fire(valueUpdated, value, null); }


    //
    // Type
    //

    public final static Type TYPE = Sys.loadType(BSupervisorLicenseTree.class);

    public Type getType() { return TYPE; }


    //
    // Constants
    //

    private static final BIcon HOST_ICON    = BIcon.std("host.png");
    private static final BIcon LICENSE_ICON = BIcon.std("file.png");


    //
    // Construction / Initialization
    //

    public BSupervisorLicenseTree()
    {
        // The model starts with no hosts and no licenses object, so the tree shows nothing until
        // load is called.
        setModel(new Model(this));
        setMultipleSelection(true);
        // Without this link the delete command would stay disabled forever, because Delete's
        // constructor disables it and only doHandleSelectionModified enables it.
        linkTo(null, this, BTree.selectionModified, handleSelectionModified);
    }

    
    //
    // SupervisorLicenseTree
    //
    
    /**
     ** Gets the details text for the selected license.
     **/
    public String getDetailsText()
        throws Exception
    {
        // Details are only produced for a single selected license leaf; a host node, several nodes
        // or an empty selection all yield the empty string.
        TreeNode[] nodes = getSelection().getNodes();
        if ( nodes.length == 1 && nodes[0] instanceof LicenseNode )
            return ( (LicenseNode)nodes[0] ).getContents();
        else
            return "";
    }

    /**
     * Delegates the import to the license store, then reload merges the new licenses into the
     * existing nodes before the success message is shown; the context argument is not used here.
     */
    public void importLicenseArchive(BLicenseArchiveFile larFile, Context cx)
        throws Exception
    {
        getSupervisorLicenses().importLicenseFile(larFile);
        reload();
        BDialog.message(this, LEX.getText("SupervisorLicenseTree.importFile.success"));
    }

    /**
     ** Loads the given supervisor licenses into the tree.
     **/
    public void load(BSupervisorLicenses licenses, Context cx)
        throws Exception
    {
        ((Model)getModel()).load(licenses, cx);
    }
    
    /**
     * Reuses the licenses object and context from the last load call, so load must have run first.
     */
    public void reload()
        throws Exception
    {
        ((Model)getModel()).reload();
    }

    /**
     * Returns a fresh array each call, but the command instances are the tree's own fields, so
     * enabling or disabling delete is visible to every holder of the array.
     */
    public Command[] getCommands()
    {
        return new Command[] { importFile, exportFile, delete, syncOnline };
    }
    
    public BSupervisorLicenses getSupervisorLicenses()
    {
        return ((Model)getModel()).getSupervisorLicenses();
    }

    /**
     * Accepts only copy drags whose mark holds at least one license or license archive file,
     * returning 16 on the first match and 0 otherwise; other value types in the same mark do not
     * block acceptance.
     */
    public int dragOver(TransferContext cx)
    {
        if ( cx.isCopy() && cx.getEnvelope().supports(TransferFormat.mark) )
        {
            BObject values[] = ( (Mark)cx.getEnvelope().getData(TransferFormat.mark) ).getValues();
            for( int i = 0; i < values.length; i++ )
            {
                if ( values[i] instanceof BLicenseFile || values[i] instanceof BLicenseArchiveFile )
                    return 16;
            }                        
        }
        
        return 0;
    }
    
    /**
     * Imports every license or archive file in the dropped mark and skips other values; a single
     * reload and success message follow, and only if at least one file was imported. A failing
     * import throws out of the loop, so later files are not imported and no reload runs.
     */
    public CommandArtifact drop(TransferContext cx)
        throws Exception
    {
        if ( cx.isCopy() && cx.getEnvelope().supports(TransferFormat.mark) )
        {
            BObject values[] = ( (Mark)cx.getEnvelope().getData(TransferFormat.mark) ).getValues();
            boolean imported = false;
            for( int i = 0; i < values.length; i++ )
            {
                if ( values[i] instanceof BLicenseFile || values[i] instanceof BLicenseArchiveFile )
                {
                    getSupervisorLicenses().importLicenseFile((BIFile)values[i]);
                    imported = true;
                }
            }                        
            if ( imported )
            {
                reload();
                BDialog.message(this, LEX.getText("SupervisorLicenseTree.importFile.success"));
            }
        }
        
        return null;
    }
    
    
    //
    // Implementation
    //

    public void doHandleSelectionModified()
    {
        // Any non-empty selection enables delete, whether it holds hosts, licenses or both.
        TreeNode[] nodes = getSelection().getNodes();
        delete.setEnabled(nodes.length > 0);
        fireValueUpdated(null);
    }

    /**
     * Collects the distinct host ids of the selection through a HashSet, so a host and one of its
     * licenses selected together give one id; the array order is whatever the set iterates. Every
     * node that is not a HostNode is cast to LicenseNode.
     */
    private String[] getSelectedHostIds()
    {
        TreeNode[] nodes = getSelection().getNodes();
        HashSet hosts = new HashSet();
        for( int i = 0; i < nodes.length; i++ )
            if ( nodes[i] instanceof HostNode )
                hosts.add( ( (HostNode)nodes[i] ).getHostId() );
            else
                hosts.add( ( (LicenseNode)nodes[i] ).getHostId() );
        String[] hostIds = new String[hosts.size()];
        hosts.toArray(hostIds);
        return hostIds;
    }

    /**
     * Class objects cached lazily through loadClass the first time SyncOnline needs an element
     * type for an Array.
     */
    static Class vendorCertificateClass;
    static Class vendorLicenseClass;
    static Class envLicenseSummaryClass;

    //
    // Classes
    //

    private static class Model
        extends TreeModel
    {
        //
        // Construction
        //
        
        private Model(BSupervisorLicenseTree tree)
        {
            // An empty host array makes the first load treat every licensed host id as new.
            this.tree = tree;
            hostNodes = new HostNode[0];
            supervisorLicenses = null;
        }

        //
        // TreeModel stuff
        //

        public synchronized void load(BSupervisorLicenses licenses, Context cx)
            throws Exception
        {
            // Merges rather than replaces. Example: current nodes for hosts A and B and licensed
            // ids B and C. B's node is kept and updated, a node for C is created, and A is left in
            // treeKeys and dropped, giving roots [B, C] in TreeMap key order.
            supervisorLicenses = licenses;
            this.cx = cx;
            String[] hostIds = supervisorLicenses.getLicensedHostIds();
            TreeMap hosts = new TreeMap();
            boolean modified = false;
            boolean structure = false;
            // Holds the ids of existing nodes not yet matched; whatever remains after the loop
            // over licensed ids is a host that no longer has licenses.
            TreeSet treeKeys = new TreeSet();
            for( int i = 0; i < hostNodes.length; i++ )
            {
                hosts.put(hostNodes[i].getHostId(), hostNodes[i]);
                treeKeys.add(hostNodes[i].getHostId());
            }
            for( int i = 0; i < hostIds.length; i++ )
            {
                HostNode hostNode = (HostNode)hosts.get(hostIds[i]);
                if ( hostNode == null )
                {
                    // A new host node starts with unloaded children, so its licenses are not read
                    // until the tree first asks for them.
                    hosts.put(hostIds[i], new HostNode(tree, this, hostIds[i], cx));
                    structure = true;
                }
                else
                {
                    treeKeys.remove(hostIds[i]);
                    // The update call comes first so it runs even when modified is already true;
                    // existing nodes are reused, so their loaded children carry over.
                    modified = hostNode.update() || modified;
                }
            }
            for( Iterator it = treeKeys.iterator(); it.hasNext(); )
            {
                hosts.remove(it.next());
                structure = true;
            }
            // The root array is rebuilt only when hosts were added or removed, and it then follows
            // TreeMap order, sorted by host id.
            if ( structure )
            {
                modified = true;
                hostNodes = new HostNode[hosts.size()];
                hosts.values().toArray(hostNodes);
            }
            // The view is refreshed and valueUpdated fired only when a host set change or a child
            // update reported a change, so a reload with no changes is silent.
            if ( modified )
            {
                updateTree();
                tree.fireValueUpdated(null);
            }
        }

        public synchronized void reload()
            throws Exception
        {
            // Throws a NullPointerException from load if no licenses object was ever loaded.
            load(supervisorLicenses, cx);
        }

        public int getRootCount()
        {
            return hostNodes.length;
        }

        public TreeNode getRoot(int index)
        {
            return hostNodes[index];
        }

        public BSupervisorLicenses getSupervisorLicenses()
        {
            return supervisorLicenses;
        }


        //
        // Fields
        //

        private HostNode[]             hostNodes;
        /**
         * Kept so that reload can reuse it and new host nodes get the same context for their
         * license summary texts.
         */
        private Context                cx;
        private BSupervisorLicenses   supervisorLicenses;
        private final BSupervisorLicenseTree tree;
    }


    private static class HostNode
        extends TreeNode
    {
        //
        // Construction
        //

        public HostNode(BSupervisorLicenseTree tree, TreeModel model, String hostId, Context cx)
        {
            // Null children mark a host whose licenses have not been read yet; getChildren fills
            // them on first use.
            super(model);
            this.tree = tree;
            this.children = null;
            this.hostId = hostId;
            this.cx = cx;
        }


        //
        // Properties
        //

        public String      getHostId() { return hostId; }


        //
        // TreeNode stuff
        //

        public String getText()
        {
            // The label is the host id, the same key Model uses to match nodes across loads.
            return getHostId();
        }

        public BImage getIcon()
        {
            return BImage.make(HOST_ICON);
        }

        public int getChildCount()
        {
            return getChildren().length;
        }

        public TreeNode getChild(int index)
        {
            return getChildren()[index];
        }

        /**
         * A host whose children were never loaded reports no change, since its first getChildren
         * call will read the current licenses anyway. Otherwise it merges by summary text.
         * Example: children X and Y and current licenses Y and Z. Y is updated, Z is added, X is
         * removed, and children become [Y, Z] sorted by text.
         */
        public synchronized boolean update()
            throws Exception
        {
            if ( children == null )
                return false;

            TreeMap licenses = new TreeMap();
            boolean modified = false;
            boolean structure = false;
            TreeSet treeKeys = new TreeSet();
            for( int i = 0; i < children.length; i++ )
            {
                // Children are keyed by their summary text, so licenses whose texts are equal end
                // up sharing one entry.
                treeKeys.add(children[i].getText());
                licenses.put(children[i].getText(), children[i]);
            }
            VendorLicense[] licenseArray = getSupervisorLicenses().getLicenses(hostId);
            for( int i = 0; i < licenseArray.length; i++ )
            {
                String key = LicenseInfo.getSummaryText(licenseArray[i], cx);
                LicenseNode licenseNode = (LicenseNode)licenses.get(key);
                if ( licenseNode == null )
                {
                    licenses.put(key, new LicenseNode(tree, this, licenseArray[i], cx));
                    modified = true;
                    structure = true;
                }
                else
                {
                    // Update runs before the flag is combined, so a node whose license signature
                    // changed reports a change even when no node was added or removed.
                    modified = licenseNode.update(licenseArray[i]) || modified;
                    treeKeys.remove(licenseNode.getText());
                }
            }
            for( Iterator it = treeKeys.iterator(); it.hasNext(); )
            {
                licenses.remove(it.next());
                structure = true;
                modified = true;
            }
            // When only license contents changed, the existing array is kept and just the modified
            // flag tells Model to refresh the view.
            if ( structure )
            {
                children = new LicenseNode[licenses.size()];
                licenses.values().toArray(children);
            }

            return modified;
        }

        /**
         * The first load keeps the order returned by getLicenses; only a structural change in
         * update re-sorts the children by summary text.
         */
        public LicenseNode[] getChildren()
        {
            try
            {
                if ( children == null )
                {
                    VendorLicense[] licenseArray = getSupervisorLicenses().getLicenses(hostId);
                    children = new LicenseNode[licenseArray.length];
                    for( int i = 0; i < licenseArray.length; i++ )
                        children[i] = new LicenseNode(tree, this, licenseArray[i], cx);
                }
                return children;
            }
            catch(RuntimeException re)
            {
                throw re;
            }
            catch(Exception e)
            {
                throw new BajaRuntimeException(e);
            }
        }

        public BSupervisorLicenses getSupervisorLicenses()
        {
            // Looks the store up through the model each time, so a later load with a different
            // licenses object is seen here too.
            return ((Model)getModel()).getSupervisorLicenses();
        }


        //
        // Fields
        //

        private String      hostId;
        private LicenseNode[] children;
        private Context     cx;
        private final BSupervisorLicenseTree tree;
    }


    private static class LicenseNode
        extends TreeNode
    {
        //
        // Construction
        //

        public LicenseNode(BSupervisorLicenseTree tree, HostNode parent, VendorLicense vendorLicense, Context cx)
        {
            // The update call sets the license, because vendorLicense is still null at that point;
            // it runs before cx is assigned, and update does not read cx.
            super(parent);
            this.tree = tree;
            update(vendorLicense);
            this.cx = cx;
        }


        //
        // TreeNode stuff
        //

        public String getText()
        {
            // The text depends on the stored context and is also the key HostNode.update uses to
            // match this node to an incoming license.
            return LicenseInfo.getSummaryText(vendorLicense, cx);
        }

        /**
         * A license with the same signature counts as unchanged and returns false; a null
         * vendorLicense, as in the constructor, is always replaced. The argument must not be null
         * because its signature is read.
         */
        public boolean update(VendorLicense license)
        {
            if ( vendorLicense == null || !license.getSignature().equals(vendorLicense.getSignature()) )
            {
                vendorLicense = license;
                return true;
            }
            else
            {
                return false;
            }
        }

        public BImage getIcon()
        {
            return BImage.make(LICENSE_ICON);
        }
        
        /**
         * License nodes are always leaves, so getChild has no valid index.
         */
        public int getChildCount()
        {
            return 0;
        }

        public TreeNode getChild(int index)
        {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        public VendorLicense getVendorLicense()
        {
            return vendorLicense;
        }

        /**
         * The host id comes from the license itself, not from the parent node.
         */
        public String getHostId() { return getVendorLicense().getHostId(); }

        /**
         * Serializes the license into memory through save and decodes the bytes with the platform
         * default charset, which ByteArrayOutputStream.toString uses.
         */
        public String getContents()
            throws Exception
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            vendorLicense.save(out);
            return out.toString();
        }

        //
        // Fields
        //

        private VendorLicense vendorLicense;
        private Context cx;
        private final BSupervisorLicenseTree tree;
    }
    
    
    //
    // Import/Export file commands
    // 
    
    private static final IFileFilter LAR_FILTER = new ExtFileFilter("TODO", "lar");
    /**
     * LAR_FILTER and LAR_PATH_FILTER limit export targets to lar files, while LICENSE_FILTER lets
     * import accept both license and lar files.
     */
    private static final IFilePathFilter LAR_PATH_FILTER = new ExtPathFilter("lar");
    private static final IFileFilter LICENSE_FILTER = new ExtFileFilter("TODO", "license,lar");
    /**
     * The lexicon that supplies every label, title and message text used by the commands below.
     */
    private static final Lexicon LEX = Lexicon.make( "provisioningNiagara" );
    
    private static class ImportFile
        extends Command
    {
        public ImportFile(BSupervisorLicenseTree tree)
        {
            super(tree, LEX.getText("SupervisorLicenseTree.importFile.label"),
                null, null,  LEX.getText("SupervisorLicenseTree.importFile.description"));
            this.tree = tree;
        }
        
        /**
         * The chooser opens in the directory saved under the key larDir for this type; a null
         * result means the user cancelled and nothing is imported. Only ExportFile saves that
         * directory.
         */
        public CommandArtifact doInvoke()
            throws Exception
        {
            BIFile file = BFileChooserDialog.chooseFile(tree, null,
                LEX.getText("SupervisorLicenseTree.importFile.title"),
                LEX.getText("SupervisorLicenseTree.importFile.message"), 
                FavoriteDirectory.loadByPath(TYPE.toString(), "larDir", null), 
                LICENSE_FILTER, LICENSE_FILTER);
            if ( file == null )
                return null;
            
            tree.getSupervisorLicenses().importLicenseFile(file);
            tree.reload();
            
            BDialog.message(tree, LEX.getText("SupervisorLicenseTree.importFile.success"));            
            return null;
        }

        private final BSupervisorLicenseTree tree;
    }
    
    private static class ExportFile
        extends Command
    {
        public ExportFile(BSupervisorLicenseTree tree)
        {
            super(tree, LEX.getText("SupervisorLicenseTree.exportFile.label"), 
                null, null,  LEX.getText("SupervisorLicenseTree.exportFile.description"));
            this.tree = tree;
        }
        
        public CommandArtifact doInvoke()
            throws Exception
        {
            // With an empty selection the export covers all licenses, after a confirmation; only a
            // NO answer aborts, and any other answer goes ahead.
            TreeNode[] nodes = tree.getSelection().getNodes();
            if ( nodes.length == 0 && BDialog.confirm(tree, 
                LEX.getText("SupervisorLicenseTree.exportFile.confirmTitle"), 
                LEX.getText("SupervisorLicenseTree.exportFile.confirmMessage")) 
                == BDialog.NO )
                return null;
            
            BDirectory larDir = FavoriteDirectory.loadByPath(TYPE.toString(), "larDir", null);
            // Proposes licenses.lar in the remembered directory as the default target.
            FilePath path = BFileChooserDialog.chooseFilePath(tree, 
                null, LEX.getText("SupervisorLicenseTree.exportFile.title"), 
                LEX.getText("SupervisorLicenseTree.exportFile.message"),
                larDir, LAR_FILTER, LAR_PATH_FILTER, 
                null, "licenses.lar");
            if ( path == null )
                return null;
            
            // A missing file is created, while an existing one needs a replace confirmation that
            // aborts on NO.
            BIFile larFile = BFileSystem.INSTANCE.findFile(path);
            if ( larFile == null )
                larFile = BFileSystem.INSTANCE.makeFile(path);
            else 
                if ( BDialog.confirm(tree, 
                    LEX.getText("SupervisorLicenseTree.exportFile.replaceTitle"), 
                    LEX.getText("SupervisorLicenseTree.exportFile.replaceMessage", new Object[] { path.getName() }))
                    == BDialog.NO )
                        return null;
            
            // Remembers the target's parent directory for later import and export dialogs; the
            // cast expects that parent to be a BDirectory.
            FavoriteDirectory.savePath(TYPE.toString(), "larDir", (BDirectory)larFile.getNavParent());                
            
            // The stream is closed in the finally block and close errors are ignored; the success
            // message only appears if exportLicenses returned without throwing.
            OutputStream out = larFile.getOutputStream();
            try
            {
                if ( nodes.length == 0 )
                    tree.getSupervisorLicenses().exportLicenses(out);
                else
                    tree.getSupervisorLicenses().exportLicenses(tree.getSelectedHostIds(), out);
                
                BDialog.message(tree, LEX.getText("SupervisorLicenseTree.exportFile.success"));
            }
            finally
            {
                try { out.close(); } catch(Exception e) {}
            }
            
            return null;
        }

        private final BSupervisorLicenseTree tree;
    }

    
    //
    // Fields
    //

    private Command importFile = new ImportFile(this);
    private Command exportFile = new ExportFile(this);
    private Command delete = new Delete(this);
    /**
     * Kept as its concrete type so CancelSync can set its public canceled flag.
     */
    private SyncOnline syncOnline = new SyncOnline(this);

    //
    // Delete command
    //

    private static class Delete
        extends Command
    {
        public Delete(BSupervisorLicenseTree tree)
        {
            super(tree, LEX.getText("SupervisorLicenseTree.delete.label"),
                null, null, LEX.getText("SupervisorLicenseTree.delete.description"));
            this.tree = tree;
            // Starts disabled, and doHandleSelectionModified enables it once something is
            // selected.
            setEnabled(false);
        }

        public CommandArtifact doInvoke()
            throws Exception
        {
            TreeNode[] nodes = tree.getSelection().getNodes();
            if ( nodes.length <= 0 )
                return null;
            // Deletion goes ahead only on an explicit YES; any other answer returns without
            // changes.
            if ( BDialog.confirm(tree,
                    LEX.getText("SupervisorLicenseTree.delete.confirmTitle"),
                    LEX.getText("SupervisorLicenseTree.delete.confirmMessage")) != BDialog.YES )
                return null;
            for( int i = 0; i < nodes.length; i++ )
            {
                if ( nodes[i] instanceof HostNode )
                {
                    // A selected host removes each of its licenses; getChildCount loads the host's
                    // children first if they were never expanded.
                    for( int j = 0; j < nodes[i].getChildCount(); j++ )
                        tree.getSupervisorLicenses().remove(((LicenseNode)nodes[i].getChild(j)).getVendorLicense());
                }
                else
                    tree.getSupervisorLicenses().remove(((LicenseNode)nodes[i]).getVendorLicense());
            }
            // Clears the selection before reload, so no selected node refers to a license that
            // reload drops.
            tree.getSelection().deselectAll();
            tree.reload();
            return null;
        }

        private final BSupervisorLicenseTree tree;
    }


    private static class SyncOnline
        extends AsyncCommand
    {
        public SyncOnline(BSupervisorLicenseTree tree)
        {
            super(tree, LEX.getText("SupervisorLicenseTree.syncOnline.label"),
                null, null, LEX.getText("SupervisorLicenseTree.syncOnline.description"));
            this.tree = tree;
            canceled = false;
        }

        /**
         * Gathers certificate updates first and then takes one of two paths. With nothing
         * selected, it confirms, then checks every license in batches behind a cancellable
         * progress dialog. With a selection, it checks only the licenses of the selected hosts and
         * leaves. Both paths add the gathered certificates to the store, reload the tree if
         * anything was added, and report both counts.
         */
        public void doInvokeAsync()
        {
            try
            {
                TreeNode[] nodes = tree.getSelection().getNodes();
                int updatedLicenseCount = 0;
                int updatedCertCount = 0;
                // Certificates are gathered before the selection check, so both paths apply the
                // same certificate set.
                Array certs = new Array(vendorCertificateClass == null ? ( vendorCertificateClass = loadClass("com.tridium.sys.license.dom.VendorCertificate") ) : vendorCertificateClass);
                HashSet hasPortalCert = new HashSet();
                BCertificateSummary[] portalCertSummaries = tree.getSupervisorLicenses().getCertificateSummaries();
                if ( PortalLicenseUtil.requestLicensesOnline() )
                {
                    VendorCertificate[] portalCerts = PortalLicenseUtil.getPortalUpdates(portalCertSummaries);
                    for( int i = 0; i < portalCerts.length; i++ )
                    {
                        certs.add(portalCerts[i]);
                        // Certificates from the portal are also stored in the local certificate
                        // database, and their vendors are recorded so the local check below does
                        // not add them a second time.
                        CertificateDatabase.LOCAL_INSTANCE.add(portalCerts[i]);
                        hasPortalCert.add(portalCerts[i].getVendor());
                    }
                }
                VendorCertificate[] pdbCertUpdates = 
                    PortalLicenseUtil.getUpdatedCertificates(portalCertSummaries, CertificateDatabase.LOCAL_INSTANCE);
                // Example: the portal returns a certificate for vendor X, and the local database
                // has newer certificates for X and Y; only Y's local certificate is added to
                // certs.
                for( int i = 0; i < pdbCertUpdates.length; i++ )
                    if ( !hasPortalCert.contains(pdbCertUpdates[i].getVendor()) )
                        certs.add(pdbCertUpdates[i]);
                if ( nodes.length == 0 )
                {
                    if ( 4 != BDialog.confirm(tree, 
                        LEX.getText("SupervisorLicenseTree.syncAll.confirmTitle"), 
                        LEX.getText("SupervisorLicenseTree.syncAll.confirmMessage")) )
                            return;
                    // The flag is a field that lasts across runs, so it is reset before each
                    // all-licenses sync.
                    canceled = false;
                    BLabel label = new BLabel(LEX.getText("SupervisorLicenseTree.syncAll.working", new Object[] { "0" }));
                    label.setHalign(BHalign.left);
                    // The dialog is non-modal, so its Cancel button can set the flag while this
                    // loop keeps running.
                    BDialog progress = new BDialog(getOwner(), LEX.getText("SupervisorLicenseTree.syncAll.workingTitle"), false,
                        new BEdgePane(new BBox(300, 0), new BBorderPane(new BButtonPane(new Command[] { new CancelSync(tree) }), 0, 10, 10, 10), null, null, 
                        new BBorderPane(label, 10, 10, 10, 10)));
                    progress.setBoundsCenteredOnOwner();
                    progress.open();
                    try
                    {
                        Array summaries = new Array(vendorLicenseClass == null ? ( vendorLicenseClass = loadClass("com.tridium.sys.license.dom.VendorLicense") ) : vendorLicenseClass);
                        Iterator it = tree.getSupervisorLicenses().licenseIterator();
                        while ( it.hasNext() )
                        {
                            // Cancellation is checked before each license and discards the pending
                            // batch, so the remainder check below is skipped; updates already
                            // added stay, and the certificate loop still runs.
                            if ( canceled )
                            {
                                summaries.clear();
                                break;
                            }
                            summaries.add(it.next());
                            // Licenses are checked in batches of 100. Example: with 250 licenses,
                            // two full batches run inside the loop, and the last 50 are handled by
                            // the remainder block after it.
                            if ( summaries.size() >= 100 )
                            {
                                // Check this batch of licenses for updates
                                BEnvLicenseSummary[] licenseSummaries = BEnvLicenseSummary.make((VendorLicense[])summaries.trim());
                                summaries.clear();
                                if ( PortalLicenseUtil.requestLicensesOnline() )
                                {
                                    VendorLicense[] updatedLicenses = PortalLicenseUtil.getPortalUpdates(licenseSummaries);
                                    for( int i = 0; i < updatedLicenses.length; i++ )
                                    {
                                        // Portal updates are saved to the local license database
                                        // before being added to the store, and the counter and
                                        // label change only when add returns true.
                                        LicenseDatabase.LOCAL_INSTANCE.add(updatedLicenses[i]);
                                        if ( tree.getSupervisorLicenses().add(updatedLicenses[i]) )
                                        {
                                            updatedLicenseCount++;
                                            label.setText(LEX.getText("SupervisorLicenseTree.syncAll.working", 
                                                new Object[] { String.valueOf(updatedLicenseCount) }));
                                        }
                                    }
                                }
                                // The local license database is checked even when online requests
                                // are off, so updates already held locally are applied without the
                                // portal.
                                VendorLicense[] updatedLicenses = PortalLicenseUtil.getUpdatedLicenses(licenseSummaries, LicenseDatabase.LOCAL_INSTANCE);
                                for( int i = 0; i < updatedLicenses.length; i++ )
                                {
                                    if ( tree.getSupervisorLicenses().add(updatedLicenses[i]) )
                                    {
                                        updatedLicenseCount++;
                                        label.setText(LEX.getText("SupervisorLicenseTree.syncAll.working", 
                                            new Object[] { String.valueOf(updatedLicenseCount) }));
                                    }
                                }
                            }
                        }
                        // Handles the final partial batch that the loop left below 100 licenses.
                        if ( summaries.size() > 0 )
                        {
                            // Check the remaining licenses for updates
                            BEnvLicenseSummary[] licenseSummaries = BEnvLicenseSummary.make((VendorLicense[])summaries.trim());
                            summaries.clear();
                            
                            if ( PortalLicenseUtil.requestLicensesOnline() )
                            {
                                VendorLicense[] updatedLicenses = PortalLicenseUtil.getPortalUpdates(licenseSummaries);
                                for( int i = 0; i < updatedLicenses.length; i++ )
                                {
                                    LicenseDatabase.LOCAL_INSTANCE.add(updatedLicenses[i]);
                                    if ( tree.getSupervisorLicenses().add(updatedLicenses[i]) )
                                    {
                                        updatedLicenseCount++;
                                        label.setText(LEX.getText("SupervisorLicenseTree.syncAll.working", 
                                            new Object[] { String.valueOf(updatedLicenseCount) }));
                                    }
                                }
                            }
                            
                            VendorLicense[] updatedLicenses = PortalLicenseUtil.getUpdatedLicenses(licenseSummaries, LicenseDatabase.LOCAL_INSTANCE);
                            for( int i = 0; i < updatedLicenses.length; i++ )
                            {
                                if ( tree.getSupervisorLicenses().add(updatedLicenses[i]) )
                                {
                                    updatedLicenseCount++;
                                    label.setText(LEX.getText("SupervisorLicenseTree.syncAll.working", 
                                        new Object[] { String.valueOf(updatedLicenseCount) }));
                                }
                            }
                        }
                        
                        // Certificates are applied after all license batches and also after a
                        // cancel, with their own counter shown in the label.
                        for( int i = 0; i < certs.size(); i++ )
                        {
                            if ( tree.getSupervisorLicenses().add( (VendorCertificate)certs.get(i) ) )
                            {
                                updatedCertCount++;
                                label.setText(LEX.getText("SupervisorLicenseTree.syncAll.cert.working", 
                                    new Object[] { String.valueOf(updatedCertCount) }));
                            }
                        }
                    }
                    finally
                    {
                        // Closing in the finally block keeps the progress dialog from staying open
                        // when a batch throws.
                        progress.close();
                    }
                    
                    // The tree is reloaded only when the store reported at least one addition.
                    if ( updatedLicenseCount > 0 || updatedCertCount > 0 )
                        tree.reload();

                    BDialog.message(getOwner(), LEX.getText("SupervisorLicenseTree.syncOnline.completeTitle"),
                        new BEdgePane(new BBox(300, 1), null, null, null, new BLabel(LEX.getText("SupervisorLicenseTree.syncOnline.completeMessage",
                        new Object[] {
                            String.valueOf(updatedLicenseCount),
                            String.valueOf(updatedCertCount) }), BHalign.left)));
                }
                else
                {
                    // A selected host expands to all of its licenses, loading its children if
                    // needed. A host and one of its licenses selected together give that license
                    // twice. This path has no batching, progress dialog or cancel.
                    Array summaries = new Array(envLicenseSummaryClass == null ? ( envLicenseSummaryClass = loadClass("com.tridium.platform.license.BEnvLicenseSummary") ) : envLicenseSummaryClass);
                    for( int i = 0; i < nodes.length; i++ )
                    {
                        if ( nodes[i] instanceof HostNode )
                        {
                            LicenseNode[] licenseNodes = ((HostNode)nodes[i]).getChildren();
                            for( int j = 0; j < licenseNodes.length; j++ )
                                summaries.add(BEnvLicenseSummary.make(licenseNodes[j].getVendorLicense()));
                        }
                        else
                            summaries.add(BEnvLicenseSummary.make(((LicenseNode)nodes[i]).getVendorLicense()));

                    }

                    
                    BEnvLicenseSummary[] licenseSummaries = (BEnvLicenseSummary[])summaries.trim();
                    if ( PortalLicenseUtil.requestLicensesOnline() )
                    {
                        VendorLicense[] updatedLicenses = PortalLicenseUtil.getPortalUpdates(licenseSummaries);
                        for( int i = 0; i < updatedLicenses.length; i++ )
                        {
                            LicenseDatabase.LOCAL_INSTANCE.add(updatedLicenses[i]);
                            if ( tree.getSupervisorLicenses().add(updatedLicenses[i]) )
                                updatedLicenseCount++;
                        }
                    }
                    
                    VendorLicense[] updatedLicenses = PortalLicenseUtil.getUpdatedLicenses(licenseSummaries, LicenseDatabase.LOCAL_INSTANCE);
                    for( int i = 0; i < updatedLicenses.length; i++ )
                        if ( tree.getSupervisorLicenses().add(updatedLicenses[i]) )
                            updatedLicenseCount++;

                    for( int i = 0; i < certs.size(); i++ )
                        if ( tree.getSupervisorLicenses().add( (VendorCertificate)certs.get(i) ) )
                            updatedCertCount++;

                    if ( updatedLicenseCount > 0 || updatedCertCount > 0 )
                        tree.reload();

                    BDialog.message(getOwner(), LEX.getText("SupervisorLicenseTree.syncOnline.completeTitle"),
                        LEX.getText("SupervisorLicenseTree.syncOnline.completeMessage",
                        new Object[] {
                            String.valueOf(updatedLicenseCount),
                            String.valueOf(updatedCertCount) }));
                }
            }
            catch(Exception e)
            {
                // Any checked or runtime exception from either path is reported through
                // CommandUtil.error, and the rest of that run is skipped.
                CommandUtil.error(this, e);
            }
        }
        
        /**
         * Public so CancelSync can set it from its own command while doInvokeAsync reads it
         * between licenses.
         */
        public boolean canceled;
        private final BSupervisorLicenseTree tree;
    }
    
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError, so a missing class fails as an
     * error instead of a checked exception.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    private static class CancelSync
        extends Command
    {
        public CancelSync(BSupervisorLicenseTree tree)
        {
            super(tree, UiLexicon.bajaui().getText("cancel"), 
                null, null, null);
            this.tree = tree;
        }
        
        public CommandArtifact doInvoke()
        {
            // Only raises the flag; the sync loop stops at its next license check, and the
            // certificate step still runs after it.
            tree.syncOnline.canceled = true;
            return null;
        }
        
        private final BSupervisorLicenseTree tree;
    }
}
