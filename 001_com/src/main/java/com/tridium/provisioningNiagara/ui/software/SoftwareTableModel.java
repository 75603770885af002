/*
 * Builds and serves the rows of a station software table, one row per part spec, merging the
 * modules already on the target platform with module installables from the install scenario and
 * the provisioning registry. init must run first: it stores the station extension and task
 * listener, builds a base scenario and an out-of-date upgrade scenario, then calls rebuild.
 * rebuild fills the rowsByPartSpec map, computes each row's transitive forward dependencies
 * (recording reverse dependencies along the way), and hands off to updateValues. updateValues
 * derives the visible rows array from the map by sorting and filtering it, so every index-based
 * accessor refers to that sorted, filtered view, not to map order.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.BVersion;
import com.tridium.install.InstallScenario;
import com.tridium.install.PartSpec;
import com.tridium.install.SolutionParameters;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.SortableTableUtil;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.provisioningNiagara.software.ProvisioningRegistry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Cursor;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.util.TextUtil;

/**
 * SoftwareTableModel is the table model for the StationSoftwareView view.
 * The entire installable scenario is cached to support the table.
 */
public class SoftwareTableModel extends TableModel
{

  /**
   * Clock tick of the previous getElapsed call, used only to time rebuild steps in trace logging;
   * zero means no call has happened yet.
   */
  private long elapsed = 0;

  /**
   * Logical column ids; the cols array maps each display position to one of these.
   */
  public final static int NAME_COL            = 0;
  public final static int CURRENT_VER_COL     = 1;
  public final static int AVAIL_VER_COL       = 2;
  public final static int COMMENT_COL         = 3;


  /**
   * Status codes returned by getStatusAt and getStatusFor; getStatusFor returns STATUS_NONE when
   * no row exists for the part spec.
   */
  public static final int STATUS_NONE         = 0;  // 000
  public static final int STATUS_LATER        = 1;  // 001
  public static final int STATUS_SAME         = 2;  // 010
  public static final int STATUS_EARLIER      = 3;  // 011
  public static final int STATUS_DIFFERENT    = 4;  // 100
  public static final int STATUS_EQUIVALENT   = 5;  // 101
  public static final int STATUS_NOT_INSTALLED  = 6;  // 110
  public static final int STATUS_BAD_INSTALLABLE = 7;  // 111
  public static final int STATUS_BAD_TARGET      = 8;  // 1000
  public static final int STATUS_BOTH_BAD         = 9;  // 1001
  public static final int STATUS_NO_DETAILS       = 10; // 1010
  public static final int STATUS_NO_LOCAL         = 11; // 1011
  public static final int STATUS_EARLIER_COMMISSION = 12;
  public final static int STATUS_NOT_INSTALLED_COMMISSION = 13;
  
  /**
   * Display order of the columns; getColumnCount is its length, and getColumnName and getValueAt
   * switch on the id stored at each position.
   */
  private static int[] cols =
  {
    NAME_COL,
    CURRENT_VER_COL,
    AVAIL_VER_COL,
    COMMENT_COL
  };
  
  /**
   * Loaded lazily on first use through loadClass and then reused, giving the element type of the
   * rows Array.
   */
  static Class classSoftwareTableRow;
  
  /**
   * Defaults to an ascending sort on the comment column until sortByColumn changes it.
   */
  private int sortColumn = COMMENT_COL;
  private boolean sortAscending = true;
  /**
   * Cleared at the start of updateValues and set again in updateTable; sortByColumn skips work
   * only while it is false and neither column nor direction has changed.
   */
  private boolean needsSort = true;

  protected InstallScenario scenario;
  /**
   * Result of solving an upgrade of every out-of-date module against the registry; set only in
   * init.
   */
  protected InstallScenario oodScenario;

  /**
   * Master set of rows keyed by part spec; rebuild replaces it, and rows is always derived from
   * its values.
   */
  private TreeMap rowsByPartSpec;

  /**
   * Sorted and filtered view of rowsByPartSpec; every index-based accessor reads from here.
   */
  protected Array rows;

  private BSoftwareStationExt stationExt;
  private BStationSoftwareFilter filter = null;
  private DaemonSessionTaskListener taskListener;

  private Lexicon lex = Lexicon.make("provisioningNiagara");
  /**
   * Stateless, so one shared instance serves every column comparator.
   */
  private static final Comparator COMMENT_COLUMN_COMPARATOR = new CommentColumnComparator();
  static Class classBDependency;
  static Class classBPart;
  
  /**
   * Only allocates empty storage; the model holds no data until init or rebuild runs.
   */
  public SoftwareTableModel()
  {
    rowsByPartSpec = new TreeMap();
    rows = new Array(classSoftwareTableRow == null ? 
      (classSoftwareTableRow = loadClass("com.tridium.provisioningNiagara.ui.software.SoftwareTableRow")) :
      classSoftwareTableRow
    );
  }

  /**
   * Index-based accessors such as this one expect a valid index into the visible rows and do not
   * check for null.
   */
  public BPartInstallStatus getInstallStatusAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getInstallStatus();
  }

  public BImage getCellIcon(int row, int col)
  {
    return null;
  }

  public int getColumnCount()
  {
    return cols.length;
  }

  public String getColumnName(int col)
  {
    switch (cols[col])
    {
      case NAME_COL : return lex.getText("StationSoftwareView.column.partName");
      case CURRENT_VER_COL : return lex.getText("StationSoftwareView.column.currentVersion");
      case AVAIL_VER_COL : return lex.getText("StationSoftwareView.column.availableVersion");
      case COMMENT_COL : return "";
    }
    throw new ArrayIndexOutOfBoundsException();
  }

  /**
   * Part-spec lookups such as this one go through the map, so they also find rows hidden by the
   * filter, and they return null when no row exists.
   */
  public BPart getCurrentPartFor(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ? null : r.getCurrentPart();
  }

  public int indexOf(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ? -1 : rows.indexOf(r);
  }

////////////////////////////////////////////////////////////////
// Support methods :
////////////////////////////////////////////////////////////////

  public BPart getCurrentPartAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getCurrentPart();
  }

  public BVersion getCurrentVersionAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getCurrentVersion();
  }

  public BVersion getCurrentVersionFor(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ? null : r.getCurrentVersion();
  }

  public Array getForwardDependenciesAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getForwardDeps();
  }

  /**
   * Returns an empty BDependency array rather than null when the part spec has no row.
   */
  public Array getForwardDependenciesFor(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ? new Array(classBDependency == null ? (classBDependency = loadClass("com.tridium.install.BDependency")) : classBDependency) : r.getForwardDeps();
  }

  public BInstallable getInstallableAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getInstallable();
  }

  public BInstallable getInstallableFor(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ? null : r.getInstallable();
  }

  public BPart getInstallablePartAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getInstallablePart();
  }

  public BPart getInstallablePartFor(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ? null : r.getInstallablePart();
  }

  /**
   * Uses the row's highest installable version, the same value the available-version column shows,
   * while getInstallableVersionFor uses getInstallableVersion.
   */
  public BVersion getInstallableVersionAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getHighestInstallableVersion();
  }

  public BVersion getInstallableVersionFor(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ? null : r.getInstallableVersion();
  }

  public String getNameAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getPartName();
  }

  /**
   * Returns the keys of the row's reverse-dependency map, which checkDependencies fills through
   * addReverseDep on every rebuild.
   */
  public Array getReverseDependenciesAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    Map rv = r.getReverseDeps();
    return new Array(rv.keySet());
  }

  public Array getDependentPartsFor(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ?
      new Array(classBPart == null ? (classBPart = loadClass("com.tridium.install.part.BPart")) : classBPart) :
      r.getDependentParts();
  }

  public Array getDependentPartsAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getDependentParts();
  }

  public SortableTableUtil.SortableRow getSortableRow(int row)
  {
    return getRow(row);
  }

  public int getRowCount()
  {
    return rows.size();
  }

  /**
   * getCellIcon returns null, so rows show no icon.
   */
  public BImage getRowIcon(int row)
  {
    return getCellIcon(row, NAME_COL);
  }

  public int getSortColumn()
  {
    return this.sortColumn;
  }

  public int getStatusAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getStatus();
  }

  public int getStatusFor(PartSpec partSpec)
  {
    SoftwareTableRow r = getRow(partSpec);
    return r == null ? STATUS_NONE : r.getStatus();
  }

  public String getTypeAt(int row)
  {
    SoftwareTableRow r = getRow(row);
    return r.getType();
  }

////////////////////////////////////////////////////////////////
// Install Scenario :
////////////////////////////////////////////////////////////////

  /** Return the task listener. */
  public DaemonSessionTaskListener getTaskListener() 
  { 
    return taskListener; 
  }

  /** Return the current install scenario. */
  public InstallScenario getScenario() { return this.scenario; }

  /** Install the specified new scenario.  This will result in
      a call to rebuild.
    */
  public void setScenario(InstallScenario scenario)
  {
    if (!scenario.canCommit())
      throw new IllegalArgumentException("Install scenario has unmet dependencies");
    
    this.scenario = scenario;
    
    // Rebuild the table.
    rebuild(false);
  }

  /**
   * Missing versions are shown as a dash through nvl; the final throw is reached only if cols
   * holds an id that none of the cases name.
   */
  public Object getValueAt(int row, int col)
  {
    switch (cols[col])
    {
      case NAME_COL : return getRow(row).getPartName();
      case CURRENT_VER_COL : return nvl(getRow(row).getCurrentVersion(), "-");
      case AVAIL_VER_COL : return nvl(getRow(row).getHighestInstallableVersion(), "-");
      case COMMENT_COL : return getRow(row).getComment();
    }
    throw new ArrayIndexOutOfBoundsException();
  }

////////////////////////////////////////////////////////////////
// TableModel Methods :
////////////////////////////////////////////////////////////////

  public BSoftwareStationExt getStationExt()
  {
    return stationExt;
  }

  /**
   * Get the target platform for this view.
   */
  public BDaemonPlatform getTargetPlatform()
  {
    return stationExt.getPlatformSnapshot();
  }

  /**
   * Resolves the provisioning network extension through its service ord relative to stationExt on
   * every call, so stationExt must already be set by init.
   */
  public ProvisioningRegistry getInstallableRegistry()
  {
    return ((BProvisioningNiagaraNetworkExt)BOrd.make(
        "service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(stationExt)).getInstallableRegistry();
  }

  /**
   * Must run before any other call that reads stationExt or scenario. AuthenticationException and
   * runtime exceptions pass through unchanged, and any other checked exception is wrapped in a
   * BajaRuntimeException.
   */
  public void init(BSoftwareStationExt stationExt, 
                   DaemonSessionTaskListener taskListener,
                   boolean commit
                  )
    throws AuthenticationException
  {
    try
    {
      this.taskListener = taskListener;
      this.stationExt = stationExt;
      ProvisioningRegistry r = getInstallableRegistry();

      // Base scenario for the platform snapshot, built with solution parameters that carry the
      // task listener, a true flag and the name default, and resolved against the registry.
      scenario = new InstallScenario(
            stationExt.getPlatformSnapshot(), 
            null, 
            null, 
            null, 
            null, 
            null, 
            null, 
            new SolutionParameters(
                taskListener,
                true,
                "default"),
      r);
        
      // Collect all the module versions that are out of date relative to
      // the platform. 
      oodScenario = InstallScenario.upgradeOutOfDate(scenario, r).solve();

      // The commit flag passes through to updateValues, where true sorts by the current column and
      // false restores the previous row order.
      rebuild(commit);
    }
    catch(AuthenticationException e)
    {
      throw e;
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public boolean isColumnSortable(int col)
  {
    return true;
  }

  public boolean isModule(int row)
  {
    return getRow(row).isModule();
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  public boolean isSortAscending()
  {
    return this.sortAscending;
  }

  /**
   * Always re-sorts by the current sort column.
   */
  public void rebuild()
    throws AuthenticationException
  {
    rebuild(true);
  }

  /**
   * rowsByPartSpec is replaced first, but rows keeps the old rows until updateValues runs, which
   * is what lets that method recover their previous order.
   */
  public void rebuild(boolean commit)
    throws AuthenticationException
  {
    rowsByPartSpec = new TreeMap();
    BDaemonPlatform platform = stationExt.getPlatformSnapshot();

    DaemonSessionTask task = new DaemonSessionTask(lex, "StationSoftwareView.rebuilding", "StationSoftwareView.rebuilding");
    // The task is started here and finished in the finally block, so the listener sees the task
    // end even when the rebuild throws.
    try
    {
      if (taskListener != null)
        taskListener.taskStarted(task);

      BDaemonSessionView.log.trace("model rebuild: fetched platform " + getElapsed());

      // add current parts
      platform.getModuleList().init(taskListener);
      // Each module on the platform becomes the current part of its row; the module list is
      // initialised first so that this iteration has modules to read.
      for (SlotCursor c = platform.getModuleList().getModules().getProperties(); c.next(); )
      {
        BModuleInstallable input = (BModuleInstallable)c.get();
        BModulePart mp = input.getModulePart();
        addCurrentPart(mp);
      }
      BDaemonSessionView.log.trace("model rebuild: added remote modules " + getElapsed());

      // Add local modules.
      ProvisioningRegistry r = ((BProvisioningNiagaraNetworkExt)BOrd.make(
        "service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(stationExt)).getInstallableRegistry();
      try
      {
        // Add the ones in the scenario and keep their names. A registry
        // installable with one of those names is only recorded as the latest
        // available one instead of being added as another installable.
        BInstallable[] a = scenario.getToInstall();
        // Names of the scenario's module installables; the registry pass checks them so each such
        // module keeps its scenario installable as the row's installable.
        Set previousNames = new HashSet();
        for (int i = 0; i < a.length; ++i)
          if(a[i] instanceof BModuleInstallable)
          { 
            addInstallable(a[i]);
            previousNames.add(a[i].getInstallableName());
          }
             
        // Registry installables are read from dist files only, and only module installables with
        // no unmet platform dependencies are kept. For example, a registry module sharing a name
        // with one in the scenario only updates that row's latest available installable, while any
        // other goes through addInstallable, which keeps only the highest version.
        Cursor c = r.getInstallables(true, taskListener, null, "*.dist");
        while (c.next())
        {
          BInstallable input = (BInstallable)c.get();
          if (input instanceof BModuleInstallable &&
             input.getUnmetPlatformDependencies(platform).size() == 0)
          {
            if(previousNames.contains(input.getInstallableName()))
              getRow(input.getPartSpec()).setLatestAvailableInstallable(input);
            else
              addInstallable(input);
          }
        }
      }
      catch(AuthenticationException e)
      {
        throw e;
      }
      catch(RuntimeException e)
      {
        throw e;
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }

      BDaemonSessionView.log.trace("model rebuild: added local modules " + getElapsed());

      // Set dependencies.
      for (Iterator it = rowsByPartSpec.keySet().iterator(); it.hasNext(); )
      {
        PartSpec partSpec = (PartSpec)it.next();
        SoftwareTableRow r2 = (SoftwareTableRow)rowsByPartSpec.get(partSpec);

        Map deps = new TreeMap();
        checkDependencies(partSpec, deps, new Array(), null);
        Array dependencies = new Array(deps.values());
        r2.setForwardDeps(dependencies);
      }
      // Runs last, once every row exists and has its dependencies, because sorting and the comment
      // column can depend on those values.
      updateValues(commit);
    }
    finally
    {
      if (taskListener != null)
        taskListener.taskFinished(task);
    }
  }

  /**
   * Clears the selection first because rebuilding replaces the rows its indices point to, then
   * reloads the module list and host properties from the daemon before rebuilding.
   */
  public void reload() throws Exception
  {
    getTable().getSelection().deselectAll();
    if (scenario != null)
    {
      scenario.getTargetPlatform().getModuleList().reload(taskListener);
      scenario.getTargetPlatform().getDaemonSession().reloadHostProperties();
    }
    rebuild();          
  }

  /**
   * Sums only the visible rows, so rows hidden by the filter do not count toward the total.
   */
  public long getSizeDeltaOnCommit()
  {
    long sizeOnCommit = 0;
    for (int i = 0; i < getRowCount(); i++)
      sizeOnCommit += getRow(i).getSizeDeltaOnCommit();
    return sizeOnCommit;
  }

  /** Return the install scenario back to current state, forgetting previous installables. */
  public void resetScenario()
  {
    try
    {
      scenario = new InstallScenario(scenario.getTargetPlatform(), taskListener, null, null, null, getInstallableRegistry());
      updateValues(true);
    }
    catch(AuthenticationException e)
    {
      throw e;
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void sortByColumn(int col, boolean ascending)
  {
    if (!needsSort && col == sortColumn && ascending == sortAscending)
      return;
    sortColumn = col;
    sortAscending = ascending;
    updateValues(true);
  }

  /**
   * A null filter or a disabled one shows all rows; either way the view is re-sorted.
   */
  public void setFilter(BStationSoftwareFilter newValue)
  {
    filter = newValue;
    updateValues(true);
  }

  public BStationSoftwareFilter getFilter()
  {
    return filter;
  }


////////////////////////////////////////////////////////////////
// Helper Methods :
////////////////////////////////////////////////////////////////

  private void addCurrentPart(BPart part)
  {
    if (part == null || part.isNull())
      return;
    SoftwareTableRow row = (SoftwareTableRow)rowsByPartSpec.get(part.getPartSpec());
    if (row == null)
    {
      row = makeRow();
      rowsByPartSpec.put(part.getPartSpec(), row);
    }
    row.setCurrentPart(part);
    row.updateRow();
  }

  /**
   * Creates new rows. Subclasses may extend SoftwareTableRow and override
   * this method to implement new kinds of rows.
   */
  protected SoftwareTableRow makeRow()
  {
    return new SoftwareTableRow(this);
  }

  /**
   * Fills deps with the strongest dependency seen for each part spec, recursing only the first
   * time a spec enters the map. searchedParts stops cycles and repeated work, and incoming is the
   * dependency that led here, or null for the root row.
   */
  private void checkDependencies(PartSpec partSpec, Map deps, Array searchedParts, BDependency incoming)
  {

    /* Return if we've already checked this part. */
    if (searchedParts.contains(partSpec)) return;
    searchedParts.add(partSpec);

    /* Return if we have no info for this part. */
    SoftwareTableRow row = (SoftwareTableRow)rowsByPartSpec.get(partSpec);
    if (row == null) return;

    /*
     * Get the "actual" part - which could be the current part, installable part
     * or highest versioned part.  What's important is that we get SOME part.
     * If we have an "incoming" dependency, prefer the current part when it
     * meets that dependency.
     */
    BPart actual = null;
    // At the root the installable part wins over the current part. Under an incoming dependency,
    // the current part is kept only if it meets that dependency; otherwise the highest versioned
    // part is used, then the installable part.
    if (incoming == null)
      actual = row.getInstallablePart() != null ? row.getInstallablePart() : row.getCurrentPart();
    else
    {
      actual = row.getCurrentPart();
      if (actual == null || !actual.meets(incoming))
        actual = row.getHighestVersionedPart();
      if (actual == null)
        actual = row.getInstallablePart();
    }

    /* Handle dependencies. */
    BDependency[] dependents2 = actual.getDependencyArray();

    for (int i = 0; i < dependents2.length; ++i)
    {
      BDependency existing = (BDependency)deps.get(dependents2[i].getPartSpec());
      if (existing == null)
      {
        deps.put(dependents2[i].getPartSpec(), dependents2[i]);
        checkDependencies(dependents2[i].getPartSpec(), deps, searchedParts, dependents2[i]);
      }
      else if (dependents2[i].supersedes(existing))
      {
        deps.put(dependents2[i].getPartSpec(), dependents2[i]);
      }

      /* Add ourselves as a reverse dep */
      SoftwareTableRow other = (SoftwareTableRow)rowsByPartSpec.get(dependents2[i].getPartSpec());
      if (other != null)
        other.addReverseDep(row, dependents2[i]);
    }
  }

  /**
   * Creates the row if needed, but replaces the row's installable only when isUpgrade says the new
   * one is newer, so each row keeps the highest version seen.
   */
  private void addInstallable(BInstallable in)
  {
    if (in == null)
      return;
    SoftwareTableRow row = (SoftwareTableRow)rowsByPartSpec.get(in.getPart().getPartSpec());
    if (row == null)
    {
      row = makeRow();
      rowsByPartSpec.put(in.getPart().getPartSpec(), row);
    }

    /* only install highest version */
    boolean isUpgrade = isUpgrade(in, row.getInstallable());
    if (isUpgrade)
    {
      row.setInstallable(in);
      row.updateRow();
    }
  }

  /**
   * Null input is never an upgrade, and any input is one when the row has no installable yet. The
   * result of checkVersionRequirement picks the case, and values other than the listed ones count
   * as no upgrade.
   */
  private boolean isUpgrade(BInstallable in, BInstallable cur)
  {
    if (in == null)
      return false;
    if (cur == null)
      return true;

    int v = cur.getVersion().checkVersionRequirement(in.getVersion());
    switch (v)
    {
      case 2 :
      {
        // Same version: a newer build time counts as an upgrade.
        if (cur instanceof BModuleInstallable)
        {
          BModulePart other = (BModulePart)in.getPart();
          BModulePart mine = (BModulePart)cur.getPart();
          // For example, when both build times exist and the new part's is later, compareTo is
          // positive and the result is true. If either build time is null, or the two are equal,
          // the result is false.
          if (other.getBuildAbsTime() != null && mine.getBuildAbsTime() != null)
          {
            int c2 = other.getBuildAbsTime().compareTo(mine.getBuildAbsTime());
            if (c2 > 0)
              return true;
            if (c2 < 0)
              return false;
          }
        }
        return false;
      }
      case 4 :
      {
        return true;
      }
      case 8 :
      case 16 :
      {
        return false;
      }
    }
    return false;
  }

  /**
   * Restores the row order of a previous rows array by installable name, so a rebuild with commit
   * false does not reorder the table.
   */
  protected class OriginalOrderComparator implements Comparator
  {

    public OriginalOrderComparator(Array existingRows)
    {
      super();

      if (existingRows != null)
      {
        for (int row = 0; row < existingRows.size(); row++)
        {
          SoftwareTableRow softwareRow = (SoftwareTableRow)existingRows.get(row);
          // When two rows share an installable name, the later index overwrites the earlier one.
          sequenceMapByPartName.put(softwareRow.getInstallableName(),new Integer(row));
        }
      }
    }

    public int compare(Object o1,
                       Object o2)
    {
      SoftwareTableRow row1 = (SoftwareTableRow)o1;
      SoftwareTableRow row2 = (SoftwareTableRow)o2;
      Integer seq1 = (Integer)sequenceMapByPartName.get(row1.getInstallableName());
      Integer seq2 = (Integer)sequenceMapByPartName.get(row2.getInstallableName());
      // Rows with no recorded position sort before all known rows. For example, with previous rows
      // B then A, a new row C sorts ahead of B at 0 and A at 1.
      if (seq1 == null)
        if (seq2 == null)
          return 0;
        else
          return -1;
      else
        if (seq2 == null)
          return 1;
        else
          return seq1.compareTo(seq2);
    }

    HashMap sequenceMapByPartName = new HashMap();
  }

  /**
   * Reads the outer sortColumn and sortAscending when it is constructed, so a new instance is
   * needed after either one changes.
   */
  private class SoftwareTableRowComparator implements Comparator
  {

    private Comparator[] comparators;

    public SoftwareTableRowComparator()
    {
      super();

      /* Order the columns so that the sort column is the primary comparator.
       * The rest of the comparators follow in column order (name, current version, etc).
       */
      int[] columnResequence = new int[4];
      // For example, sortColumn 2 gives the order 2, 0, 1, 3: the sort column first, then the
      // remaining columns in column order.
      columnResequence[0] = sortColumn; // Sort column is ALWAYS the primary

      // Need to sequence the rest of these columns in order but omit sortColumn
      for(int seq = 1, i = 0; i < columnResequence.length; i++)
      {
        if (i != sortColumn)
        {
          columnResequence[seq++] = i;
        }
      }

      // All four comparators share the same direction, so tie-breaking columns follow the same
      // direction as the primary column.
      comparators = new Comparator[4];
      for(int i = 0; i < comparators.length; i++)
      {
        comparators[i] = new SoftwareColumnComparator(columnResequence[i], sortAscending);
      }
    }

    /**
     * Applies each column comparator in turn and returns the first non-zero result, or 0 when all
     * four find the rows equal.
     */
    public int compare(Object o1, Object o2)
    {
      int result = 0; // equals
      int comparatorNum = 0;

      // Keep looping until we either do an exact comparison or we reach the limit of our comparators
      while ((comparatorNum < comparators.length) && (result == 0)) // if not equal on this compare, go to the next closest one
      {
        result = comparators[comparatorNum++].compare(o1, o2);
      }
      return result;
    }
  }

  private static class SoftwareColumnComparator implements Comparator
  {

    private int comparatorSortColumn;
    private boolean comparatorAscending;

    public SoftwareColumnComparator(int sortColumn, boolean sortAscending)
    {
      super();
      this.comparatorSortColumn = sortColumn;
      this.comparatorAscending = sortAscending;
    }

    /**
     * Compare 2 rows based on how they are displayed in the comparator's column.
     */
    public int compare(Object o1, Object o2)
    {
      // grab the actual rows
      SoftwareTableRow r1 = (SoftwareTableRow)o1;
      SoftwareTableRow r2 = (SoftwareTableRow)o2;

      // if sort is descending, change the flag
      int ascFlag = comparatorAscending ? 1 : -1;

      switch (comparatorSortColumn)
      {
      // Names compare without regard to case, and in ascending order a missing name sorts after
      // any present name.
      case NAME_COL: // Part Name
        if (r1.getInstallableName() == null)
          if (r2.getInstallableName() == null)
            return 0;
          else
            return 1 * ascFlag;
        else
        if (r2.getInstallableName() == null)
          return -1 * ascFlag;
        else
          return ascFlag * (TextUtil.toLowerCase(r1.getInstallableName()).compareTo(TextUtil.toLowerCase(r2.getInstallableName())));
      // In ascending order a row with no current part sorts before any row that has one.
      case CURRENT_VER_COL: // Current Version
        if (r1.getCurrentPart() == null)
          if (r2.getCurrentPart() == null)
            return 0;
          else
            return -1 * ascFlag;
        else
        if (r2.getCurrentPart() == null)
          return 1 * ascFlag;
        else
          return ascFlag * r1.getCurrentPart().getVersion().compareTo(r2.getCurrentPart().getVersion());
      // Compares the versions of the rows' installables, with rows that have none sorting first in
      // ascending order.
      case AVAIL_VER_COL: // Available Version
        if (r1.getInstallable() == null)
          if (r2.getInstallable() == null)
            return 0;
          else
            return -1 * ascFlag;
        else if (r2.getInstallable() == null)
          return 1 * ascFlag;
        else
          return ascFlag * r1.getInstallable().getVersion().compareTo(r2.getInstallable().getVersion());
      case COMMENT_COL: // Comment
        return ascFlag * (COMMENT_COLUMN_COMPARATOR.compare(r1, r2));
      default:
        throw new IllegalArgumentException();
      }
    }
  }


  /**
   * Leaves the comment ordering to SoftwareTableRow.compareComment.
   */
  private static class CommentColumnComparator implements Comparator
  {

    public CommentColumnComparator()
    {
    }

    public int compare(Object o1, Object o2)
    {
      SoftwareTableRow row1 = (SoftwareTableRow)o1;
      SoftwareTableRow row2 = (SoftwareTableRow)o2;

      int rowCompareResult = row1.compareComment(row2);

      return rowCompareResult;
    }
  }

  /**
   * Indexes the sorted, filtered view, not the map.
   */
  protected SoftwareTableRow getRow(int row)
  {
    return (SoftwareTableRow)rows.get(row);
  }

  protected SoftwareTableRow getRow(PartSpec partSpec)
  {
    return (SoftwareTableRow)rowsByPartSpec.get(partSpec);
  }

  private static String nvl(Object o, String alt)
  {
    return o == null ? alt : o.toString();
  }

  /**
   * With doDependencyEtc true, rows are sorted by the column comparators. With false, they are put
   * back in the order of the previous rows array, captured before rows is replaced. Rows start
   * from the map's values in part-spec order.
   */
  protected void updateValues(boolean doDependencyEtc)
  {
    // note the original order of the rows
    OriginalOrderComparator computeSequence = new OriginalOrderComparator(rows);
    needsSort = false;
    rows = new Array(rowsByPartSpec.values());

    if(doDependencyEtc)
    {
      // sort the components according to the current sort column
      SoftwareTableRowComparator sortComment = new SoftwareTableRowComparator();
      rows = rows.sort(sortComment);
    }
    else
    {
      // sort components into their original order
      rows = rows.sort(computeSequence);
    }
			
    /* Apply the filter when it is enabled. */
    if (filter != null)
    {
      // Filtering runs after sorting, so the filter receives rows that are already in their final
      // order.
      if (filter.getIsEnabled())
        rows = rows.filter(filter);
    }
    // The selection is cleared because row indices now point to different rows.
    getTable().getSelection().deselectAll();
    updateTable(true);
  }

  public void updateTable(boolean useTag)
  {
    // Calls updateRow on every visible row before the table is notified, so the table reads
    // refreshed values.
    needsSort = true;
    for (int i = 0; i < rows.size(); ++i)
    {
      ((SoftwareTableRow)rows.get(i)).updateRow();
    }
    super.updateTable(useTag);
  }

  /**
   * Returns the milliseconds since the previous call and records the current tick. The first call
   * returns an empty string, because elapsed is still zero.
   */
  private String getElapsed()
  {
    long last = elapsed;
    elapsed = Clock.ticks();
    if (last == 0) return "";
    return (elapsed - last + " ms");
  }

  /**
   * Turns a missing class into a NoClassDefFoundError, so the lazy class fields fail with an error
   * instead of a checked exception.
   */
  static Class loadClass(String cname)
  {
    try
    {
      return Class.forName(cname);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
