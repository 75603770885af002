/*
 * Builds and serves the rows of a station software table, one row per PartSpec, by merging the
 * module parts already on the target platform with module installables taken from the install
 * scenario and from the provisioning registry, then working out each row's forward and reverse
 * dependencies. init must run first: it sets the station extension, task listener and scenario
 * that rebuild reads. rebuild fills a PartSpec-keyed map of every row, and updateValues copies
 * that map into the visible list, sorted by the chosen column with the other columns as
 * tie-breakers or kept in its prior order, then narrowed by an optional filter. Cell values and
 * per-row queries are read from the SoftwareTableRow objects.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

@SuppressWarnings("unchecked")
public class SoftwareTableModel extends TableModel
{

  /**
   * Default constructor.
   */
  public SoftwareTableModel()
  {
    // A TreeMap with no comparator, so PartSpec keys must be mutually comparable; every walk over
    // this map, including the dependency pass and the copy into rows, follows PartSpec order.
    this.rowsByPartSpec = new TreeMap<PartSpec, SoftwareTableRow>();
    this.rows = new ArrayList<SoftwareTableRow>();
  }

  /**
   * Row-index accessors read the visible list, which may be sorted and filtered, so an index is
   * only valid until the next updateValues; an out-of-range index throws from ArrayList.get.
   */
  public BPartInstallStatus getInstallStatusAt(int row)
  {
    return getRow(row).getInstallStatus();
  }

  @Override
  public BImage getCellIcon(int row, int col)
  {
    return null;
  }

  @Override
  public int getColumnCount()
  {
    return cols.length;
  }

  @Override
  public String getColumnName(int col)
  {
    // cols holds the column constants in index order, so the column index and the constant are the
    // same number here.
    switch (cols[col])
    {
      case NAME_COL:
        return lex.getText("StationSoftwareView.column.partName");
      case CURRENT_VER_COL:
        return lex.getText("StationSoftwareView.column.currentVersion");
      case AVAIL_VER_COL:
        return lex.getText("StationSoftwareView.column.availableVersion");
      case COMMENT_COL:
        // The comment column has an empty header.
        return "";
      default:
        throw new ArrayIndexOutOfBoundsException();
    }
  }

  /**
   * The PartSpec-based lookups search the full map, so they still find rows that the filter has
   * hidden, and they return null when no row exists for the spec.
   */
  public BPart getCurrentPartFor(PartSpec partSpec)
  {
    SoftwareTableRow row = this.getRow(partSpec);
    return row == null ? null : row.getCurrentPart();
  }

  public int indexOf(PartSpec spec)
  {
    SoftwareTableRow row = this.getRow(spec);
    if (row == null)
    {
      // -1 means no row exists for the spec; a row that exists but was filtered out of the visible
      // list also yields -1 from rows.indexOf.
      return -1;
    }

    return this.rows.indexOf(row);
  }

  public BPart getCurrentPartAt(int row)
  {
    return getRow(row).getCurrentPart();
  }

  public BVersion getCurrentVersionAt(int row)
  {
    return getRow(row).getCurrentVersion();
  }

  public BVersion getCurrentVersionFor(PartSpec partSpec)
  {
    SoftwareTableRow row = this.getRow(partSpec);
    return row == null ? null : row.getCurrentVersion();
  }

  public List<BDependency> getForwardDependenciesAt(int row)
  {
    return getRow(row).getForwardDeps();
  }

  public List<BDependency> getForwardDependenciesFor(PartSpec partSpec)
  {
    SoftwareTableRow row = getRow(partSpec);
    // A fresh empty list rather than null, so callers can iterate without checking.
    return row == null ? new ArrayList<BDependency>() : row.getForwardDeps();
  }

  public BInstallable getInstallableAt(int row)
  {
    return getRow(row).getInstallable();
  }

  public BInstallable getInstallableFor(PartSpec partSpec)
  {
    SoftwareTableRow row = this.getRow(partSpec);
    return row == null ? null : row.getInstallable();
  }

  public BPart getInstallablePartAt(int row)
  {
    return getRow(row).getInstallablePart();
  }

  public BPart getInstallablePartFor(PartSpec partSpec)
  {
    SoftwareTableRow row = this.getRow(partSpec);
    return row == null ? null : row.getInstallablePart();
  }

  public BVersion getInstallableVersionAt(int row)
  {
    // Uses the highest installable version, the same value the available-version column shows.
    return getRow(row).getHighestInstallableVersion();
  }

  public BVersion getInstallableVersionFor(PartSpec partSpec)
  {
    SoftwareTableRow row = this.getRow(partSpec);
    return row == null ? null : row.getInstallableVersion();
  }

  public String getNameAt(int row)
  {
    return getRow(row).getPartName();
  }

  public List<SoftwareTableRow> getReverseDependenciesAt(int row)
  {
    Map<SoftwareTableRow, BDependency> reverseDeps = getRow(row).getReverseDeps();
    // A copy of the key set of the row's reverse-dependency map, so changes to this list do not
    // touch the row.
    return new ArrayList<SoftwareTableRow>(reverseDeps.keySet());
  }

  public List<BPart> getDependentPartsFor(PartSpec partSpec)
  {
    SoftwareTableRow row = this.getRow(partSpec);
    if (row == null)
    {
      return new ArrayList<BPart>();
    }

    return row.getDependentParts();
  }

  public List<BPart> getDependentPartsAt(int row)
  {
    return getRow(row).getDependentParts();
  }

  public SortableTableUtil.SortableRow getSortableRow(int row)
  {
    return getRow(row);
  }

  @Override
  public int getRowCount()
  {
    return this.rows.size();
  }

  @Override
  public BImage getRowIcon(int row)
  {
    // getCellIcon always returns null, so rows have no icon.
    return this.getCellIcon(row, 0);
  }

  public int getSortColumn()
  {
    return sortColumn;
  }

  public int getStatusAt(int row)
  {
    return getRow(row).getStatus();
  }

  public int getStatusFor(PartSpec partSpec)
  {
    SoftwareTableRow row = this.getRow(partSpec);
    if (row == null)
    {
      // Spec with no row at all reports STATUS_NONE.
      return SoftwareTableModel.STATUS_NONE;
    }

    return row.getStatus();
  }

  public String getTypeAt(int row)
  {
    return getRow(row).getType();
  }

  public DaemonSessionTaskListener getTaskListener()
  {
    return this.taskListener;
  }

  public InstallScenario getScenario()
  {
    return this.scenario;
  }

  public void setScenario(InstallScenario value)
  {
    // The check runs before assignment, so a scenario that cannot commit leaves the current
    // scenario and rows untouched.
    if (!value.canCommit())
    {
      throw new IllegalArgumentException("Install scenario has unmet dependencies");
    }

    this.scenario = value;
    // rebuild the model, but don't resort; keep the original rows order here
    this.rebuild(false);
  }

  @Override
  public Object getValueAt(int row, int col)
  {
    switch (cols[col])
    {
      case NAME_COL:
        return this.getRow(row).getPartName();
      case CURRENT_VER_COL:
        // nvl shows "-" when a row has no current or installable version.
        return nvl(this.getRow(row).getCurrentVersion(), "-");
      case AVAIL_VER_COL:
        return nvl(this.getRow(row).getHighestInstallableVersion(), "-");
      case COMMENT_COL:
        return this.getRow(row).getComment();
      default:
        throw new ArrayIndexOutOfBoundsException();
    }
  }

  public BSoftwareStationExt getStationExt()
  {
    return this.stationExt;
  }

  public BDaemonPlatform getTargetPlatform()
  {
    // Reads the station extension's platform snapshot, so init must have set stationExt.
    return stationExt.getPlatformSnapshot();
  }

  public ProvisioningRegistry getInstallableRegistry()
  {
    // Resolves the provisioning network extension through a service ord relative to stationExt, so
    // stationExt must be assigned before this is called.
    BProvisioningNiagaraNetworkExt prov = (BProvisioningNiagaraNetworkExt) BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(stationExt);
    return prov.getInstallableRegistry();
  }

  /**
   * Must call this with all the parameters before we can really display in the table. If sorting is true, the rows get sorted.
   *
   * @throws AuthenticationException if problem authenticating getting platform from daemon
   */
  public void init(BSoftwareStationExt stationExt, DaemonSessionTaskListener taskListener, boolean sort)
    throws AuthenticationException
  {
    try
    {
      // Both fields are assigned before getInstallableRegistry, which reads stationExt.
      this.taskListener = taskListener;
      this.stationExt = stationExt;
      ProvisioningRegistry registry = getInstallableRegistry();
      // The scenario starts from the station's platform snapshot; its SolutionParameters carry the
      // same task listener that rebuild reports progress to.
      this.scenario = new InstallScenario(stationExt.getPlatformSnapshot(), null, null, null, null, null, null, null, new SolutionParameters(taskListener, true, "default"), registry);

      // A second scenario, solved for upgrading out-of-date parts against the same registry;
      // rebuild works only from scenario.
      this.oodScenario = InstallScenario.upgradeOutOfDate(scenario, registry).solve();

      this.rebuild(sort);
    }
    catch (RuntimeException re)
    {
      // Runtime exceptions pass through unchanged; any other exception is wrapped in
      // BajaRuntimeException.
      throw re;
    }
    catch (Exception e)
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

  public boolean isSortAscending()
  {
    return sortAscending;
  }

  public void rebuild()
    throws AuthenticationException
  {
    // The no-argument form always resorts by the current sort column.
    rebuild(true);
  }

  /**
   * Transfer the source data into the model rows.
   *
   * @param sort true for sorting rows in the table, false to leave the existing order.
   * @throws AuthenticationException if a problem authenticating getting platform from daemon
   */
  public void rebuild(boolean sort)
    throws AuthenticationException
  {
    // A fresh map means every row is recreated from scratch; the old visible list stays in rows
    // until updateValues, which uses it to keep the prior order when sort is false.
    rowsByPartSpec = new TreeMap<PartSpec, SoftwareTableRow>();

    BDaemonPlatform platform = stationExt.getPlatformSnapshot();
    // taskStarted is paired with taskFinished in the finally block, so a listener sees the task
    // end even when rebuild throws.
    DaemonSessionTask sessionTask = new DaemonSessionTask(lex, "StationSoftwareView.rebuilding", "StationSoftwareView.rebuilding");
    try
    {
      if (taskListener != null)
      {
        taskListener.taskStarted(sessionTask);
      }
      // The first getElapsed call returns an empty string; later calls give the ticks since the
      // previous call.
      BDaemonSessionView.log.fine("model rebuild: fetched platform " + getElapsed());

      // initialize the modulelist from the host
      platform.getModuleList().init(taskListener);

      SlotCursor<Property> moduleCursor = platform.getModuleList().getModules().getProperties();
      /* Add the remote modules */
      while (moduleCursor.next())
      {
        // Each module property is cast to BModuleInstallable and its module part becomes the row's
        // current part, creating the row when needed.
        this.addCurrentPart(((BModuleInstallable) moduleCursor.get()).getModulePart());
      }
      BDaemonSessionView.log.fine("model rebuild: added remote modules " + getElapsed());

      /* Add local modules */
      {
        BProvisioningNiagaraNetworkExt prov = (BProvisioningNiagaraNetworkExt) BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(stationExt);
        ProvisioningRegistry registry = prov.getInstallableRegistry();
        try
        {

          // Module installables already chosen by the scenario go in first, and their names are
          // kept so registry entries with the same name do not replace them.
          BInstallable[] toInstall = this.scenario.getToInstall();
          Set<String> installableNames = new HashSet<String>();
          for (BInstallable aToInstall : toInstall)
          {
            if (aToInstall instanceof BModuleInstallable)
            {
              this.addInstallable(aToInstall);
              installableNames.add(aToInstall.getInstallableName());
            }
          }

          // Shared across the whole registry loop, so listModule can record and consult versions
          // rejected for earlier entries.
          Map<String, Set<Version>> rejected = new HashMap<String, Set<Version>>();
          // Asks the registry for installables whose names match "*.dist".
          IterableCursor installables = registry.getInstallables(false, taskListener, null, "*.dist");
          while (installables.next())
          {
            BInstallable inst = (BInstallable) installables.get();
            // A registry entry is kept only when it is a module installable, has no unmet platform
            // dependencies on this platform, and listModule accepts it for the scenario.
            if ((inst instanceof BModuleInstallable)
              && (inst.getUnmetPlatformDependencies(platform).size() == 0)
              && InstallScenario.listModule(this.scenario, (BModuleInstallable) inst, rejected))
            {
              // Name already in the scenario: the row keeps the scenario's installable and only
              // notes this one as the latest available; otherwise addInstallable replaces the
              // row's installable only when this is an upgrade.
              if (installableNames.contains(inst.getInstallableName()))
              {
                // already in the scenario: only record the latest available installable on its row
                getRow(inst.getPartSpec()).setLatestAvailableInstallable(inst);
              }
              else
              {
                this.addInstallable(inst);
              }
            }
          }
        }
        catch (RuntimeException re)
        {
          throw re;
        }
        catch (Exception e)
        {
          throw new BajaRuntimeException(e);
        }
      }
      BDaemonSessionView.log.fine("model rebuild: added local modules " + getElapsed());

      /* Examine dependencies */

      for (PartSpec spec : rowsByPartSpec.keySet())
      {
        // Each row gets its own checked set, so its dependency walk is independent of other rows;
        // reverse dependencies pile up on target rows across all these walks.
        SoftwareTableRow row = rowsByPartSpec.get(spec);

        // Compute forward dependencies
        Map<PartSpec, BDependency> resultMap = new TreeMap<PartSpec, BDependency>();
        Set<PartSpec> checked = new HashSet<PartSpec>();
        checkDependencies(spec, resultMap, checked, null);
        // Forward dependencies come out in PartSpec order because resultMap is a TreeMap.
        row.setForwardDeps(new ArrayList<BDependency>(resultMap.values()));
      }
      // Runs only after dependencies are computed, so the refreshed rows already hold their
      // dependency lists.
      this.updateValues(sort);
    }
    finally
    {
      if (taskListener != null)
      {
        taskListener.taskFinished(sessionTask);
      }
    }
  }

  /**
   * Reload the model at the user's request: clear row selection, reset the platform to reload things from the host, and update the table.
   */
  public void reload()
    throws Exception
  {
    // Selection is cleared first because row indices change after the rebuild.
    getTable().getSelection().deselectAll();
    if (this.scenario != null)
    {
      // The module list and host properties are reloaded only when a scenario exists; rebuild then
      // reads the station extension's snapshot and resorts.
      scenario.getTargetPlatform().getModuleList().reload(taskListener);
      scenario.getTargetPlatform().getDaemonSession().reloadHostProperties();
    }
    this.rebuild();
  }

  public long getSizeDeltaOnCommit()
  {
    // Sums only the visible rows, so rows hidden by the filter add nothing to the total.
    long result = 0;
    for (int i = 0; i < getRowCount(); i++)
    {
      result += getRow(i).getSizeDeltaOnCommit();
    }
    return result;
  }

  public void resetScenario()
  {
    try
    {
      // Replaces the scenario with a fresh one on the same target platform and resorts the
      // existing rows without rebuilding them.
      this.scenario = new InstallScenario(this.scenario.getTargetPlatform(), taskListener, null, null, null, getInstallableRegistry());
      this.updateValues(true);
    }
    catch (RuntimeException re)
    {
      throw re;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * @param col     A column constant for this table model.
   * @param ascending Whether to sort in ascending order (else descending).
   */
  public void sortByColumn(int col, boolean ascending)
  {
    // Returns early only when needsSort is false and both the column and direction match the
    // current ones.
    if (!needsSort && ((col == this.sortColumn) && (ascending == this.sortAscending)))
    {
      return; // already sorted as requested
    }
    this.sortColumn = col;
    this.sortAscending = ascending;
    updateValues(true);
  }

  public void setFilter(BStationSoftwareFilter value)
  {
    // A new filter re-runs updateValues with the current sort column and direction.
    filter = value;
    updateValues(true);
  }

  public BStationSoftwareFilter getFilter()
  {
    return filter;
  }

  /**
   * If a BPart comes in, extract its gathered platform information and display it as this part's 'current' value.
   */
  private void addCurrentPart(BPart part)
  {
    // Null parts and parts whose isNull is true add no row.
    if ((part == null) || part.isNull())
    {
      return;
    }

    SoftwareTableRow row = rowsByPartSpec.get(part.getPartSpec());
    if (row == null)
    {
      // Create a new row and add it to the hashtable
      row = makeRow();
      rowsByPartSpec.put(part.getPartSpec(), row);
    }

    // set the current part and update the gathered information
    row.setCurrentPart(part);
    // The row recomputes its derived values after its current part changes.
    row.updateRow();
  }

  /**
   * Overriding this lets a subclass supply its own row type for both current parts and
   * installables.
   */
  protected SoftwareTableRow makeRow()
  {
    return new SoftwareTableRow(this);
  }

  /**
   * Go through the dependencies of a given table row recursively. Fill the given map with all the dependencies found. Track which dependencies have been checked in the given set. Stop if a table row cannot be found for the given PartSpec.
   */
  private void checkDependencies(PartSpec spec, Map<PartSpec, BDependency> map, Set<PartSpec> checked, BDependency dep)
  {
    // The checked set stops cycles: each PartSpec is expanded at most once per walk.
    if (checked.contains(spec))
    {
      return;
    }

    checked.add(spec);

    SoftwareTableRow row = rowsByPartSpec.get(spec);
    if (row == null) // shouldn't ever be null, but just to be safe
    {
      // A dependency on a spec with no row ends that branch.
      return;
    }

    BPart part;
    if (dep == null)
    { // this means that this is the initial call and we don't know any better; check the installable first
      // then the current modules
      part = (row.getInstallablePart() == null) ? row.getCurrentPart() : row.getInstallablePart();
    }
    else
    { // we know this part goes with this particular dependency; check the current modules first
      // then the best installable
      part = row.getCurrentPart();
      if (part == null || !part.meets(dep))
      {
        part = row.getHighestVersionedPart();
      }
      if (part == null)
      {
        part = row.getInstallablePart();
      }
    }

    // The chosen part's declared dependencies drive the recursion.
    BDependency[] dependencies = part.getDependencyArray();
    for (BDependency depend : dependencies)
    {
      // Only the first dependency seen for a spec triggers recursion; a later superseding one
      // replaces the stored entry without a new walk. Example: A depends on B 1.0, C on B 2.0; if
      // B 2.0 supersedes B 1.0, the map ends holding B 2.0, while B's own dependencies were
      // gathered only once.
      BDependency oldDep = map.get(depend.getPartSpec());
      if (oldDep == null)
      {
        map.put(depend.getPartSpec(), depend);
        checkDependencies(depend.getPartSpec(), map, checked, depend);
      }
      else if (depend.supersedes(oldDep))
      {
        map.put(depend.getPartSpec(), depend);
      }
      // also add a reverse dependency to the correct row
      SoftwareTableRow depRow = rowsByPartSpec.get(depend.getPartSpec());
      if (depRow != null)
      {
        depRow.addReverseDep(row, depend);
      }
    }
  }

  /**
   * Set the available version of the table row as dictated by the given BInstallable. Try to match the given installable to a row, then set the installable on the row, then update the values of the row.
   * This will replace the known installable on the corresponding table row (if it exists) if the given one is an upgrade of it.
   */
  private void addInstallable(BInstallable installable)
  {
    if (installable == null)
    {
      return;
    }
    // Rows are keyed by the installable's part spec, so an installable and a current part with the
    // same spec share one row.
    SoftwareTableRow row = rowsByPartSpec.get(installable.getPart().getPartSpec());
    if (row == null)
    {
      // Create a new row and add it to the hashtable
      row = makeRow();
      rowsByPartSpec.put(installable.getPart().getPartSpec(), row);
    }

    BInstallable old = row.getInstallable();
    // The first installable on a row is always accepted because isUpgrade returns true when
    // existing is null; later ones replace it only when isUpgrade says so.
    if (isUpgrade(installable, old))
    {
      row.setInstallable(installable);
      row.updateRow();
    }
  }

  /**
   * @return true if candidate is a version upgrade of existing, or false if it is not or if given an invalid parameter.
   */
  private boolean isUpgrade(BInstallable candidate, BInstallable existing)
  {
    if (candidate == null)
    {
      return false;
    }
    if (existing == null)
    {
      return true;
    }

    // Check the version
    switch (existing.getVersion().checkVersionRequirement(candidate.getVersion()))
    {
      case 2:

        // Same version: check the build date for modules
        if (existing instanceof BModuleInstallable)
        {
          BModulePart candidateModule = (BModulePart) candidate.getPart();
          BModulePart existingModule = (BModulePart) existing.getPart();

          // When either build time is null, or both are equal, the candidate is not treated as an
          // upgrade.
          if ((candidateModule.getBuildAbsTime() != null) && (existingModule.getBuildAbsTime() != null))
          {
            int dateComp = candidateModule.getBuildAbsTime().compareTo(existingModule.getBuildAbsTime());
            if (dateComp > 0)
            {
              return true;
            }
            if (dateComp < 0)
            {
              return false;
            }
          }
        }

        // No later build date could be found
        return false;

      case 4:
        return true;

      case 8:
      case 16:
        return false;
      default:
        return false;
    }
  }

  protected SoftwareTableRow getRow(int row)
  {
    // Index into the visible list, not the full map.
    return rows.get(row);
  }

  protected SoftwareTableRow getRow(PartSpec spec)
  {
    // Looks in the full map, which includes rows the filter hides.
    return this.rowsByPartSpec.get(spec);
  }

  private static String nvl(Object objectIn, String forNull)
  {
    return (objectIn == null) ? forNull : objectIn.toString();
  }

  protected void updateValues(boolean resort)
  {
    // Must be built before rows is replaced, because it records each row's position in the old
    // list.
    final OriginalOrderComparator originalOrder = new OriginalOrderComparator(rows);
    this.needsSort = false;
    // The new list starts in PartSpec order from the map, which the sorts below then reorder.
    rows = new ArrayList<SoftwareTableRow>(this.rowsByPartSpec.values());
    if (resort)
    {
      rows.sort(new SoftwareTableRowComparator());
    }
    else
    {
      // ArrayList.sort is stable: rows absent from the old list sort first, and rows tied by the
      // comparator keep PartSpec order. Example: old rows [x, y] and a new row w give [w, x, y].
      rows.sort(originalOrder);
    }
    // Filtering runs after sorting, so the kept rows stay in sorted order.
    if (filter != null && filter.getIsEnabled())
    {
      ArrayList<SoftwareTableRow> newList = new ArrayList<>();
      rows.forEach(r ->
      {
        if (filter.accept(r))
        {
          newList.add(r);
        }
      });
      rows = newList;
    }

    // update the view
    this.getTable().getSelection().deselectAll();
    this.updateTable(true);
  }

  @Override
  public void updateTable(boolean resizeColumns)
  {
    // Any table refresh marks the rows as needing a sort, so sortByColumn re-sorts even for an
    // unchanged column and direction.
    this.needsSort = true;
    // let the rows know they need to update themselves, if necessary
    for (SoftwareTableRow row : this.rows)
    {
      row.updateRow();
    }
    super.updateTable(resizeColumns);
  }

  private String getElapsed()
  {
    long prior = elapsed;
    elapsed = Clock.ticks();
    // Returns the difference between consecutive Clock.ticks readings; an empty string when no
    // earlier reading exists.
    return prior == 0 ? "" : (elapsed - prior) + " ms";
  }

  /**
   * Zero means no reading has been taken yet.
   */
  private long elapsed = 0; //debug performance time measure

  public static final Version VERSION_4 = new Version("4.0");

  protected class OriginalOrderComparator
    implements Comparator<SoftwareTableRow>
  {
    public OriginalOrderComparator(List<SoftwareTableRow> pRows)
    {
      if (pRows != null)
      {
        for (int i = 0; i < pRows.size(); i++)
        {
          // Keyed by installable name, so with duplicate names the later index wins.
          sequenceMapByPartName.put(pRows.get(i).getInstallableName(), Integer.valueOf(i));
        }
      }
    }

    @Override
    public int compare(SoftwareTableRow row1, SoftwareTableRow row2)
    {
      Integer firstSequence = sequenceMapByPartName.get(row1.getInstallableName());
      Integer secondSequence = sequenceMapByPartName.get(row2.getInstallableName());
      if (firstSequence == null)
      {
        if (secondSequence == null)
        {
          return 0;
        }
        // A row missing from the old list sorts before one that was present.
        return -1;
      }
      else if (secondSequence == null)
      {
        return 1;
      }
      else
      {
        return firstSequence.compareTo(secondSequence);
      }
    }

    Map<String, Integer> sequenceMapByPartName = new HashMap<String, Integer>();
  }

  private static class SoftwareColumnComparator
    implements Comparator<SoftwareTableRow>
  {
    public SoftwareColumnComparator(int comparatorSortColumn, boolean comparatorAscending)
    {
      this.comparatorSortColumn = comparatorSortColumn;
      this.comparatorAscending = comparatorAscending;
    }

    public int compare(SoftwareTableRow row1, SoftwareTableRow row2)
    {
      // The direction multiplies each column result; reversing it flips the whole order.
      int sortDirection = comparatorAscending ? 1 : -1;

      switch (comparatorSortColumn)
      {
        case NAME_COL:
          // Null names sort after named rows when ascending; names compare case-insensitively.
          if (row1.getInstallableName() == null)
          {
            if (row2.getInstallableName() == null) return 0;
            return sortDirection;
          }
          if (row2.getInstallableName() == null)
          {
            return -1 * sortDirection;
          }
          return sortDirection * TextUtil.toLowerCase(row1.getInstallableName()).compareTo(TextUtil.toLowerCase(row2.getInstallableName()));
        case CURRENT_VER_COL:
          // Rows with no current part sort before rows that have one when ascending. Example:
          // ascending, row1 has none and row2 has one, so -1 is returned and row1 comes first.
          if (row1.getCurrentPart() == null)
          {
            if (row2.getCurrentPart() == null) return 0;
            return -1 * sortDirection;
          }
          if (row2.getCurrentPart() == null)
          {
            return sortDirection;
          }
          return sortDirection * row1.getCurrentPart().getVersion().compareTo(row2.getCurrentPart().getVersion());
        case AVAIL_VER_COL:
          // Uses the row's installable version, with rows lacking an installable first when
          // ascending.
          if (row1.getInstallable() == null)
          {
            if (row2.getInstallable() == null) return 0;
            return -1 * sortDirection;
          }
          if (row2.getInstallable() == null)
          {
            return sortDirection;
          }
          return sortDirection * row1.getInstallable().getVersion().compareTo(row2.getInstallable().getVersion());
        case COMMENT_COL:
          // The comment order comes from the row's own compareComment.
          return sortDirection * COMMENT_COLUMN_COMPARATOR.compare(row1, row2);
        default:
          // A column number outside the four constants throws.
          throw new IllegalArgumentException();
      }
    }

    private int comparatorSortColumn;
    private boolean comparatorAscending;
  }

  private static final Comparator<SoftwareTableRow> COMMENT_COLUMN_COMPARATOR = (row1, row2) -> row1.compareComment(row2);

  private class SoftwareTableRowComparator
    implements Comparator<SoftwareTableRow>
  {
    public SoftwareTableRowComparator()
    {
      // sortColumn must be one of the four column constants. Example: sortColumn 2 gives [2, 0, 1,
      // 3], the sort column first and the rest in index order.
      int[] sortColumns = new int[4];
      sortColumns[0] = SoftwareTableModel.this.sortColumn;
      int next = 1;
      for (int i = 0; i < sortColumns.length; i++)
      {
        if (i != SoftwareTableModel.this.sortColumn)
        {
          sortColumns[next++] = i;
        }
      }

      comparators = new ArrayList<Comparator<SoftwareTableRow>>();
      for (int i = 0; i < 4; i++)
      {
        // Every tie-breaker uses the same direction as the sort column.
        comparators.add(new SoftwareColumnComparator(sortColumns[i], SoftwareTableModel.this.sortAscending));
      }
    }

    public int compare(SoftwareTableRow row1, SoftwareTableRow row2)
    {
      int result = 0;
      // the sort column decides first; the other columns only break ties
      for (Comparator<SoftwareTableRow> comparator : comparators)
      {
        // The first comparator that finds a difference decides; rows equal on all four columns
        // compare as 0.
        result = comparator.compare(row1, row2);
        if (result != 0)
        {
          break;
        }
      }
      return result;
    }

    private List<Comparator<SoftwareTableRow>> comparators;
  }

  /**
   * Table column constants for the Station Software Table Model class
   */

  public static final int NAME_COL = 0;
  /**
   * These values are also the indexes in cols and the positions SoftwareTableRowComparator
   * iterates over, so they must stay 0 to 3.
   */
  public static final int CURRENT_VER_COL = 1;
  public static final int AVAIL_VER_COL = 2;
  public static final int COMMENT_COL = 3;

  /**
   * Install status constants for the Station Software Table Model class
   */

  public static final int STATUS_NONE = 0;
  /**
   * Status values come from the rows' getStatus; STATUS_NONE is what getStatusFor reports for a
   * spec with no row.
   */
  public static final int STATUS_LATER = 1;
  public static final int STATUS_SAME = 2;
  public static final int STATUS_EARLIER = 3;
  public static final int STATUS_DIFFERENT = 4;
  public static final int STATUS_EQUIVALENT = 5;
  public static final int STATUS_NOT_INSTALLED = 6;
  public static final int STATUS_BAD_INSTALLABLE = 7;
  public static final int STATUS_BAD_TARGET = 8;
  public static final int STATUS_BOTH_BAD = 9;
  public static final int STATUS_NO_DETAILS = 10;
  public static final int STATUS_NO_LOCAL = 11;
  public static final int STATUS_EARLIER_COMMISSION = 12;
  public static final int STATUS_NOT_INSTALLED_COMMISSION = 13;

  /**
   * Variables for storing and sorting table data
   */
  private static int[] cols = new int[]{NAME_COL, CURRENT_VER_COL, AVAIL_VER_COL, COMMENT_COL};
  /**
   * By default the table sorts ascending on the comment column.
   */
  private int sortColumn = COMMENT_COL;
  private boolean sortAscending = true;
  /**
   * Starts true so the first sortByColumn call always sorts.
   */
  private boolean needsSort = true;
  protected InstallScenario scenario;
  /**
   * Held next to scenario; set by init.
   */
  protected InstallScenario oodScenario;
  private Map<PartSpec, SoftwareTableRow> rowsByPartSpec;
  /**
   * The visible, sorted and filtered rows; row indices from the table refer to this list.
   */
  protected ArrayList<SoftwareTableRow> rows;
  private BSoftwareStationExt stationExt;
  private BStationSoftwareFilter filter = null;
  private DaemonSessionTaskListener taskListener;
  /**
   * Supplies the column headers and the rebuild task text.
   */
  private Lexicon lex = Lexicon.make("provisioningNiagara");
}
