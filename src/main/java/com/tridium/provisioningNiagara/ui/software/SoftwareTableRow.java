/*
 * Holds one row of a software table, pairing the part currently on the target (the current part)
 * with a candidate installable, and derives the row's status, comment, icon, type and size change
 * from that pair. setCurrentPart and setInstallable both call updateRow, which asks the model's
 * scenario for the pending action on the row's part and caches it as installStatus for getComment
 * and getSizeDeltaOnCommit. setForwardDeps decides whether commissioning is needed, and getStatus
 * reads that flag, so dependencies should be set before a not-installed row's status is read. Rows
 * sort by column through compareToRowForColumn, and the installable's size is computed lazily and
 * cached until the installable changes.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BModuleStatus;
import com.tridium.install.part.BPart;
import com.tridium.platform.ui.util.SortableTableUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.gx.BImage;
import javax.baja.nre.util.TextUtil;
import javax.baja.util.Lexicon;

/**
 * This class stores a row of the Software VIew table
 */
public class SoftwareTableRow implements SortableTableUtil.SortableRow
{
  /**
   * The model supplies the scenario for status lookups, the out-of-date scenario used by
   * setCurrentPart and the target platform used for size filtering; getPartName reads the
   * installable or the current part, so one of them must be set before name-based methods run.
   */
  public SoftwareTableRow(SoftwareTableModel model)
  {
    this.model = model;
  }

  ////////////////////////////////////////////////////////////////
  // SortableRow interface
  ////////////////////////////////////////////////////////////////

  public int compareComment(SoftwareTableRow row)
  {
    // Lower ranks sort first in ascending order, so a bad installable (rank 0) precedes an earlier
    // version (rank 1), which precedes an up-to-date row (rank 6).
    int rank1 = getStatusRank(getStatus());
    int rank2 = getStatusRank(row.getStatus());

    if( rank1 < rank2)
    {
      return -1;
    }
    else if(rank1 > rank2)
    {
      return 1;
    }

    // if the rank or order if the same then compare based on the comment text
    return TextUtil.toLowerCase(getComment()).compareTo(TextUtil.toLowerCase(row.getComment()));
  }

  /**
   * @see SortableTableUtil.SortableRow#getRowId
   */
  public Object getRowId()
  {
    // The row id is the part name, which also feeds hashCode and toString.
    return getPartName();
  }

  public int compareToRowForColumn(SortableTableUtil.SortableRow sRow, int columnId)
  {
    // The cast requires the other row to be a SoftwareTableRow, otherwise a ClassCastException is
    // thrown.
    SoftwareTableRow row = (SoftwareTableRow)sRow;

    switch(columnId)
    {
      case SoftwareTableModel.NAME_COL: // part name
        // Both names are lower-cased first, so "Alpha" and "alpha" compare equal.
        return TextUtil.toLowerCase(getPartName()).compareTo(TextUtil.toLowerCase(row.getPartName()));
      case SoftwareTableModel.CURRENT_VER_COL: // installed version
      {
        // A row with no current part sorts before one that has a current part, and two such rows
        // compare equal; only when both exist are their versions compared.
        if(getCurrentPart() == null)
        {
          if(row.getCurrentPart() == null)
          {
            return 0;
          }
          else
          {
            return -1;
          }
        }
        else if(row.getCurrentPart() == null)
        {
          return 1;
        }
        else
        {
          return getCurrentPart().getVersion().compareTo(row.getCurrentPart().getVersion());
        }
      }
      case SoftwareTableModel.AVAIL_VER_COL: // installable version
      {
        // Same ordering as the installed version column, applied to the installable: a missing
        // installable sorts first.
        if(getInstallable() == null)
        {
          if(row.getInstallable() == null)
          {
            return 0;
          }
          else
          {
            return -1;
          }
        }
        else if(row.getInstallable() == null)
        {
          return 1;
        }
        else
        {
          return getInstallable().getVersion().compareTo(row.getInstallable().getVersion());
        }
      }
      case SoftwareTableModel.COMMENT_COL: // comment
        return compareComment(row);
      default:
        // An unknown column id throws instead of returning 0, so callers may pass only the four
        // column ids handled above.
        throw new ArrayIndexOutOfBoundsException();
    }

  }

  /**
   * Several statuses share one message, for example LATER, SAME and EQUIVALENT all read as up to
   * date, and EARLIER and DIFFERENT both read as out of date.
   */
  public static String statusToComment(int status)
  {
    switch(status)
    {
      case SoftwareTableModel.STATUS_LATER:
      case SoftwareTableModel.STATUS_SAME:
      case SoftwareTableModel.STATUS_EQUIVALENT:
        return lex.getText("StationSoftwareView.status.upToDate");
      case SoftwareTableModel.STATUS_EARLIER:
      case SoftwareTableModel.STATUS_DIFFERENT:
        return lex.getText("StationSoftwareView.status.outOfDate");
      case SoftwareTableModel.STATUS_NOT_INSTALLED:
        return lex.getText("StationSoftwareView.status.notInstalled");
      case SoftwareTableModel.STATUS_BAD_INSTALLABLE:
        return lex.getText("StationSoftwareView.status.badInstallable");
      case SoftwareTableModel.STATUS_BAD_TARGET:
      case SoftwareTableModel.STATUS_BOTH_BAD:
        return lex.getText("StationSoftwareView.status.badTarget");
      case SoftwareTableModel.STATUS_NO_DETAILS:
      case SoftwareTableModel.STATUS_NO_LOCAL:
        return lex.getText("StationSoftwareView.status.noLocal");
      case SoftwareTableModel.STATUS_EARLIER_COMMISSION:
        return lex.getText("StationSoftwareView.status.needCommissioningOod");
      case SoftwareTableModel.STATUS_NOT_INSTALLED_COMMISSION:
        return lex.getText("StationSoftwareView.status.needCommissioningMissing");
      default:
        // Any status not listed, STATUS_NONE among them, yields an empty comment.
        return "";
    }
  }

  public String getComment()
  {
    // A pending action in installStatus takes priority over the version status; upgrade,
    // downgrade, reinstall and install name the installable's version, while uninstall names the
    // current part's version because that is what gets removed.
    int ordinal = getInstallStatus().getOrdinal();
    switch(ordinal)
    {
      case BPartInstallStatus.UPGRADE: // upgrade
        return lex.getText("StationSoftwareView.status.upgrade", new Object[] {installable.getVersion()});
      case BPartInstallStatus.DOWNGRADE: // downgrade
        return lex.getText("StationSoftwareView.status.downgrade", new Object[] {installable.getVersion()});
      case BPartInstallStatus.REINSTALL: // reinstall
        return lex.getText("StationSoftwareView.status.reinstall", new Object[] {installable.getVersion()});
      case BPartInstallStatus.UNINSTALL: // uninstall
        return lex.getText("StationSoftwareView.status.uninstall", new Object[] {currentPart.getVersion()});
      case BPartInstallStatus.INSTALL: // install
        return lex.getText("StationSoftwareView.status.install", new Object[] {installable.getVersion()});
      default:
        break;
    }
    // With no action handled above, such as noChange, the text comes from the computed version
    // status.
    return statusToComment(getStatus());
  }

  public BPart getCurrentPart()
  {
    return currentPart;
  }

  public BImage getPartIcon()
  {
    // The icon prefers the current part, then the installable's part, then the installable itself
    // when it has no part.
    if(getCurrentPart() == null)
    {
      if( getInstallablePart() == null)
      {
        return BImage.make(getInstallable().getIcon());
      }
      else
      {
        return BImage.make(getInstallablePart().getIcon());
      }
    }
    else
    {
      return BImage.make(getCurrentPart().getIcon());
    }
  }

  public BVersion getCurrentVersion()
  {
    return currentPart == null ? null : currentPart.getVersion();
  }

  public String getInstallableName()
  {
    return installable == null ? null : installable.getInstallableName();
  }

  public BPart getInstallablePart()
  {
    return installable == null ? null : installable.getPart();
  }

  /**
   * Non-null only after setLatestAvailableInstallable has been given an installable.
   */
  public BPart getHighestVersionedPart()
  {
    return highestVersionInstallable == null ? null : highestVersionInstallable.getPart();
  }

  /**
   * With no installable the size is 0 and nothing is cached; otherwise Long.MIN_VALUE marks the
   * cache as empty and setInstallable resets it to that value.
   */
  public long getInstallablePartSize()
  {
    if(installable == null) { return 0; }

    if(installablePartSize == Long.MIN_VALUE)
    {
      if(installable instanceof BModuleInstallable )
      {
        // Module installables are measured after filtering by the target platform's module content
        // and line-number stripping, so the size depends on the target rather than on the raw
        // file.
        BModulePart part = (BModulePart)getInstallablePart();

        installablePartSize = part.getFilteredFileSize(model.getTargetPlatform().getModuleContent(),
          model.getTargetPlatform().getStripLineNumbers());
      }
      else
      {
        installablePartSize = installable.getInstallableFileSize();
      }
    }

    return installablePartSize;
  }

  public BVersion getHighestInstallableVersion()
  {
    // Without a recorded latest installable, the row's own installable version is reported.
    if( highestVersionInstallable == null)
    {
      return installable == null ? null : installable.getVersion();
    }

    return highestVersionInstallable.getVersion();
  }

  public void setLatestAvailableInstallable(BInstallable value)
  {
    highestVersionInstallable = value;
  }

  public BVersion getInstallableVersion()
  {
    return installable == null ? null : installable.getVersion();
  }

  public String getPartName()
  {
    // The installable's name wins when both sides are present.
    return installable == null ? currentPart.getPartName() : installable.getInstallableName();
  }

  /**
   * The result is the byte change the commit would cause: install adds the full filtered size, and
   * uninstall subtracts the current part's installable file size, for example 500 gives -500.
   */
  public long getSizeDeltaOnCommit()
  {
    if(installStatus == BPartInstallStatus.install)
    {
      return getInstallablePartSize();
    }
    else if(installStatus == BPartInstallStatus.uninstall)
    {
      BInstallable inst = currentPart.getInstallable();

      if( inst != null)
      {
        return (-1 * inst.getInstallableFileSize());
      }
    }
    else if(installStatus == BPartInstallStatus.upgrade ||
            installStatus == BPartInstallStatus.downgrade ||
            installStatus == BPartInstallStatus.reinstall)
    {
      // Without an installable for the current part the old size is unknown, so the delta is 0
      // rather than the full new size.
      if(currentPart.getInstallable() == null)
      {
        return 0;
      }

      // For example a new filtered size of 1200 replacing an installable file of 1000 gives +200;
      // a smaller new part gives a negative value.
      return (getInstallablePartSize() - currentPart.getInstallable().getInstallableFileSize());
    }

    return 0;
  }

  public String getType()
  {
    // The current part's type name is preferred; with only an installable, its part's type is
    // used, or its display name when it has no part.
    if( currentPart == null)
    {
      if(installable.getPart() == null)
      {
        return installable.getDisplayName(null);
      }
      else
      {
        return BPart.getPartTypeShortName(installable.getPart().getType());
      }
    }
    else
    {
      return BPart.getPartTypeShortName(currentPart.getType());
    }
  }

  /**
   * Hash code based on the part name of the row.
   */
  public int hashCode()
  {
    // Rows with the same part name share a hash code; equals is inherited, so reverseDepsByRow
    // still tells rows apart by identity.
    return getPartName().hashCode();
  }

  /**
   * Returns <code>true</code> if this is a module; <code>false</code> if not.
   */
  public boolean isModule()
  {
    // The current part is checked first; with neither side set the part is null and the result is
    // false.
    BPart part = currentPart==null ? getInstallablePart() : currentPart;
    return part instanceof BModulePart;
  }

  public void setCurrentPart( BPart value)
  {
    currentPart = value;
    // outOfDate is true only when the out-of-date scenario reports an upgrade for this part;
    // getStatus uses it to choose between the plain and the commissioning variants of an older
    // version.
    outOfDate = model.oodScenario.getPartStatus( value) == BPartInstallStatus.upgrade;
    // Unlike setInstallable there is no sameness check, so the install status is recomputed on
    // every call.
    updateRow();
  }

  public void setInstallable( BInstallable value)
  {
    // Passing the same instance again does nothing, which keeps the cached size; a different
    // installable empties the cache.
    if(installable != value )
    {
      installable = value;
      installablePartSize = Long.MIN_VALUE;

      updateRow();
    }
  }

  public BInstallable getInstallable()
  {
    return installable;
  }

  public String toString()
  {
    return getPartName();
  }

  public void setForwardDeps( List<BDependency> value)
  {
    // The list is stored as given, so clearDeps empties the caller's list object as well.
    forwardDeps = value;
    // The flag is reset first so a previous list's result cannot linger; a null or empty list
    // leaves it false.
    needsCommission = false;

    if( value != null)
    {
      // the first dependency the solvers cannot resolve decides whether commissioning is needed
      for( BDependency dep: value)
      {
        // Only the first dependency the scenario's solvers cannot satisfy is examined, and later
        // ones are ignored even if the platform fails them.
        if (!dep.canSolveWith(model.scenario.getSolutionParameters().solvers))
        {
          // needs commission if the target platform does not meet it
          needsCommission = !model.scenario.getTargetPlatform().meets(dep);
          break;
        }
      }
    }
  }

  public List<BDependency> getForwardDeps()
  {
    return forwardDeps;
  }

  public List<BPart> getDependentParts()
  {
    List<BPart> result = new ArrayList<BPart>();

    // For each row that depends on this one, the part it would install is used, falling back to
    // its current part; the order follows HashMap iteration.
    for( SoftwareTableRow depRow: reverseDepsByRow.keySet())
    {
      if( depRow.getInstallablePart() == null)
      {
        result.add( depRow.getCurrentPart());
      }
      else
      {
        result.add( depRow.getInstallablePart());
      }
    }

    return result;
  }

  public Map<SoftwareTableRow, BDependency> getReverseDeps()
  {
    // The live map is returned, so changes by the caller affect this row.
    return reverseDepsByRow;
  }

  public void addReverseDep( SoftwareTableRow row, BDependency dep)
  {
    // A second dependency from the same row replaces the first, so one dependency per row is kept.
    reverseDepsByRow.put( row, dep);
  }

  public void clearDeps()
  {
    // forwardDeps can be null after setForwardDeps(null), hence the check.
    if (forwardDeps != null)
      forwardDeps.clear();
    reverseDepsByRow.clear();
  }

  public int getStatus()
  {
    // Three cases: no current part is an install, no installable means the part exists only on the
    // target, and both present leads to health checks and then a version comparison.
    if (currentPart == null)
    {
      if (installable != null)
      {
        // A module installable is assumed to carry a BModulePart; any other status than ok makes
        // installing impossible.
        if (installable instanceof BModuleInstallable && ((BModulePart)installable.getPart()).getStatus() != BModuleStatus.ok )
        {
          return SoftwareTableModel.STATUS_BAD_INSTALLABLE;  //Install not possible
        }
        else if (needsCommission)
        {
          // needsCommission comes from setForwardDeps, so its result depends on that call having
          // been made.
          return SoftwareTableModel.STATUS_NOT_INSTALLED_COMMISSION;
        } else {
          return SoftwareTableModel.STATUS_NOT_INSTALLED; //Install possible
        }
      }
      else
      {
        return SoftwareTableModel.STATUS_NONE;  //Shouldn't get here
      }
    }
    else if (installable == null)
    {
      if (currentPart instanceof BModulePart)
      {

        // nomanifest gives NO_DETAILS, ok gives NO_LOCAL, and every other module status gives
        // BAD_TARGET; a non-module part with no installable is always NO_LOCAL.
        BModuleStatus status = ((BModulePart) currentPart).getStatus();

        if (status==BModuleStatus.nomanifest)
        {
          return SoftwareTableModel.STATUS_NO_DETAILS;
        }
        else if (status==BModuleStatus.ok)
        {
          return SoftwareTableModel.STATUS_NO_LOCAL;
        }
        else
        {
          return SoftwareTableModel.STATUS_BAD_TARGET;
        }
      }
      else
      {
        return SoftwareTableModel.STATUS_NO_LOCAL;
      }
    }
    else
    {
      BVersion currentVersion = currentPart.getVersion();
      BVersion installableVersion = installable.getPart().getVersion();

      // The installable's health is checked before the target's, so both unhealthy gives BOTH_BAD,
      // and only an unhealthy target reaches BAD_TARGET below.
      if (installable instanceof BModuleInstallable && !((BModulePart)installable.getPart()).getStatus().equals(BModuleStatus.ok))
      {
        if (currentPart instanceof BModulePart && !((BModulePart) currentPart).getStatus().equals(BModuleStatus.ok))
        {
          return SoftwareTableModel.STATUS_BOTH_BAD;
        }
        else
        {
          return SoftwareTableModel.STATUS_BAD_INSTALLABLE;
        }
      }

      if (currentPart instanceof BModulePart && !((BModulePart)currentPart).getStatus().equals(BModuleStatus.ok))
      {
        return SoftwareTableModel.STATUS_BAD_TARGET;

      }

      // The result of checkVersionRequirement picks the status; any value not listed falls through
      // to STATUS_LATER at the end.
      switch (currentVersion.checkVersionRequirement(installableVersion))
      {
        case 2:
          // same version: compare the build times of the current and installable modules
          if( currentPart instanceof BModulePart)
          {
            BModulePart currentModule = (BModulePart) currentPart;
            BModulePart installableModule = (BModulePart) installable.getPart();
            if( currentModule.getBuildAbsTime() != null &&
                installableModule.getBuildAbsTime() != null)
            {
              // A positive result means the installable was built later, so the current module
              // counts as earlier; a negative one means it counts as later; equal or missing build
              // times, or a non-module part, give SAME.
              int dateStampComp = installableModule.getBuildAbsTime().compareTo(
                currentModule.getBuildAbsTime());
              if( dateStampComp > 0)
              {
                // Without the out-of-date flag from setCurrentPart an older current part is
                // reported as needing commissioning instead of as merely earlier.
                return outOfDate ? SoftwareTableModel.STATUS_EARLIER : SoftwareTableModel.STATUS_EARLIER_COMMISSION;
              }
              else if( dateStampComp < 0)
              {
                return SoftwareTableModel.STATUS_LATER;
              }
            }
          }
          return SoftwareTableModel.STATUS_SAME;
        case 4:
          return outOfDate ? SoftwareTableModel.STATUS_EARLIER : SoftwareTableModel.STATUS_EARLIER_COMMISSION;
        case 8:
          // Likewise a differing version becomes the commissioning status when the out-of-date
          // scenario did not flag an upgrade.
          return outOfDate ? SoftwareTableModel.STATUS_DIFFERENT : SoftwareTableModel.STATUS_EARLIER_COMMISSION;
        case 16:
          return SoftwareTableModel.STATUS_EQUIVALENT;
      }
    }

    // Reached only when the version check returns a value not handled above.
    return SoftwareTableModel.STATUS_LATER;
  }

  /**
   * Static version of getStatus for use in compounding nav parts and modules.
   */
  public static int getStatus(BInstallable installable, BPart currentPart)
  {
    // Same decision tree as the instance method but without outOfDate and needsCommission, so it
    // never returns either commissioning status and needs no row.
    if (currentPart == null)
    {
      if (installable != null)
      {
        if (installable instanceof BModuleInstallable && ((BModulePart)installable.getPart()).getStatus() != BModuleStatus.ok )
        {
          return SoftwareTableModel.STATUS_BAD_INSTALLABLE;  //Install not possible
        }
        else
        {
          return SoftwareTableModel.STATUS_NOT_INSTALLED; //Install possible
        }
      }
      else
      {
        return SoftwareTableModel.STATUS_NONE;  //Shouldn't get here
      }
    }
    else if (installable == null)
    {
      if (currentPart instanceof BModulePart)
      {

        BModuleStatus status = ((BModulePart) currentPart).getStatus();

        if (status==BModuleStatus.nomanifest)
        {
          return SoftwareTableModel.STATUS_NO_DETAILS;
        }
        else if (status==BModuleStatus.ok)
        {
          return SoftwareTableModel.STATUS_NO_LOCAL;
        }
        else
        {
          return SoftwareTableModel.STATUS_BAD_TARGET;
        }
      }
      else
      {
        return SoftwareTableModel.STATUS_NO_LOCAL;
      }
    }
    else
    {
      BVersion currentVersion = currentPart.getVersion();
      BVersion installableVersion = installable.getPart().getVersion();

      if (installable instanceof BModuleInstallable && !((BModulePart)installable.getPart()).getStatus().equals(BModuleStatus.ok))
      {
        if (currentPart instanceof BModulePart && !((BModulePart) currentPart).getStatus().equals(BModuleStatus.ok))
        {
          return SoftwareTableModel.STATUS_BOTH_BAD;
        }
        else
        {
          return SoftwareTableModel.STATUS_BAD_INSTALLABLE;
        }
      }

      if (currentPart instanceof BModulePart && !((BModulePart)currentPart).getStatus().equals(BModuleStatus.ok))
      {
        return SoftwareTableModel.STATUS_BAD_TARGET;

      }

      switch (currentVersion.checkVersionRequirement(installableVersion))
      {
        case 2:
          // same version: compare the build times of the current and installable modules
          if( currentPart instanceof BModulePart)
          {
            BModulePart currentModule = (BModulePart) currentPart;
            BModulePart installableModule = (BModulePart) installable.getPart();
            if( currentModule.getBuildAbsTime() != null &&
                installableModule.getBuildAbsTime() != null)
            {
              int dateStampComp = installableModule.getBuildAbsTime().compareTo(
                currentModule.getBuildAbsTime());
              if( dateStampComp > 0)
              {
                return SoftwareTableModel.STATUS_EARLIER;
              }
              else if( dateStampComp < 0)
              {
                return SoftwareTableModel.STATUS_LATER;
              }
            }
          }
          return SoftwareTableModel.STATUS_SAME;
        case 4:
          return SoftwareTableModel.STATUS_EARLIER;
        case 8:
          return SoftwareTableModel.STATUS_DIFFERENT;
        case 16:
          return SoftwareTableModel.STATUS_EQUIVALENT;
      }
    }

    return SoftwareTableModel.STATUS_LATER;
  }

  public void updateRow()
  {
    // Called by both setters; the status is looked up for the installable's part when there is
    // one, otherwise for the current part.
    installStatus = model.getScenario().getPartStatus( getPart());
  }

  public BPart getPart()
  {
    return installable == null ? currentPart : installable.getPart();
  }

  public BPartInstallStatus getInstallStatus()
  {
    return installStatus;
  }

  public static int getStatusRank( int status)
  {
    // Lower ranks sort first: unhealthy 0, earlier or different 1, earlier needing commission 2,
    // not installed 3, not installed needing commission 4, up to date 6, no local, no details or
    // none 7.
    switch(status)
    {
      case SoftwareTableModel.STATUS_NOT_INSTALLED:
        return 3;
      case SoftwareTableModel.STATUS_BAD_INSTALLABLE:
      case SoftwareTableModel.STATUS_BAD_TARGET:
      case SoftwareTableModel.STATUS_BOTH_BAD:
        return 0;
      case SoftwareTableModel.STATUS_EARLIER:
      case SoftwareTableModel.STATUS_DIFFERENT:
        return 1;
      case SoftwareTableModel.STATUS_LATER:
      case SoftwareTableModel.STATUS_SAME:
      case SoftwareTableModel.STATUS_EQUIVALENT:
        return 6;
      case SoftwareTableModel.STATUS_EARLIER_COMMISSION:
        return 2;
      case SoftwareTableModel.STATUS_NOT_INSTALLED_COMMISSION:
        return 4;
      // treat no local as just as important as missing platform no manifest
      // sorting is done by part name after getting rank so it still effectively ranks based on name
      case SoftwareTableModel.STATUS_NO_DETAILS:
      case SoftwareTableModel.STATUS_NO_LOCAL:
      case SoftwareTableModel.STATUS_NONE:
        return 7;
    }

    // Any status not listed ranks 5, between the commissioning cases and the up-to-date ones.
    return 5;
  }

  protected boolean needsCommission()
  {
    // Reflects only the most recent setForwardDeps call.
    return needsCommission;
  }

  // a list of dependencies needed by the current part
  private List<BDependency> forwardDeps = new ArrayList<BDependency>();

  // a mapping between a row and the dependency it uses in this part ...
  // what this means is that this row has this dependency and provides it
  private Map<SoftwareTableRow, BDependency> reverseDepsByRow = new HashMap<SoftwareTableRow, BDependency>();

  // contains the current module or nav file present on the platform (station)
  private BPart currentPart = null;

  // flag to indicate if the current part is determined out of date or not
  private boolean outOfDate = false;

  // indicates that this row needs to commission for it to take effect
  private boolean needsCommission = false;

  // contains the installable object that would install the installable part
  private BInstallable installable;

  // the highest versioned installable available for this part
  private BInstallable highestVersionInstallable = null;

  // caches the installable part size; Long.MIN_VALUE means not yet computed
  private long installablePartSize = Long.MIN_VALUE;

  // the column data for the install status column
  private BPartInstallStatus installStatus = BPartInstallStatus.noChange;

  // a handle on the model that contains this row
  private SoftwareTableModel model;

  /**
   * One lexicon is shared by every row for all status and action texts.
   */
  private static Lexicon lex = Lexicon.make("provisioningNiagara");

}
