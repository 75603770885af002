/*
 * Models one row of a software table that pairs a part already on the target (the current part)
 * with a candidate installable for it, and turns that pair into a numeric status code, a display
 * comment, an icon, a type label and a disk-size change. Rows share one SoftwareTableModel, which
 * supplies the target platform, the scenario that gives each part's pending install status, and
 * the out-of-date scenario read by setCurrentPart. setCurrentPart and setInstallable each refresh
 * installStatus through updateRow. setForwardDeps sets the commissioning flag that getStatus
 * reads, so the status depends on the order of these calls. Rows also record reverse dependencies
 * from other rows and sort by name, version or comment.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.gx.BImage;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.util.TextUtil;

/**
 * Implements SortableRow so SortableTableUtil can sort rows by column through
 * compareToRowForColumn and identify them through getRowId.
 */
public class SoftwareTableRow
  implements
  SortableTableUtil.SortableRow
{

  /**
   * Constructor.
   */
  public SoftwareTableRow(SoftwareTableModel model)
  {
    // The model must be non-null, because setCurrentPart, updateRow, setForwardDeps and
    // getInstallablePartSize all dereference it.
    this.model = model;
  }

  /**
   * Orders rows first by getStatusRank of their status codes and only then by lower-cased comment
   * text. For example, a row with status 7 (rank 0) sorts before a row with status 1 (rank 6),
   * whatever their comments say.
   */
  public int compareComment(SoftwareTableRow otherRow)
  {
    int thisRank  = getStatusRank(getStatus());
    int otherRank = getStatusRank(otherRow.getStatus());
    if (thisRank < otherRank)
    {
      return -1;
    }
    else if (thisRank > otherRank)
    {
      return 1;
    }
    else
    {
      String commentA = TextUtil.toLowerCase(getComment());
      String commentB = TextUtil.toLowerCase(otherRow.getComment());
      return commentA.compareTo(commentB);
    }

  }

  public Object getRowId()
  {
    // The part name is also used by hashCode and toString, so all three throw if the row has
    // neither an installable nor a current part.
    return getPartName();
  }

  public int compareToRowForColumn(SortableTableUtil.SortableRow other, int column)
  {
    // Columns 0 to 3 are name, current version, installable version and comment; any other index
    // throws ArrayIndexOutOfBoundsException.
    SoftwareTableRow otherRow = (SoftwareTableRow)other;
    switch (column)
    {
      // part name
      case 0:
        String nameA = TextUtil.toLowerCase(getPartName());
        String nameB = TextUtil.toLowerCase(otherRow.getPartName());
        return nameA.compareTo(nameB);

      // current version
      case 1:
        // A row without a current part sorts before one that has a part, and two rows without
        // parts compare as equal.
        if (getCurrentPart() == null)
        {
          return (otherRow.getCurrentPart() == null) ? 0 : -1;
        }
        if (otherRow.getCurrentPart() == null)
        {
          return 1;
        }
        return getCurrentPart().getVersion().compareTo(otherRow.getCurrentPart().getVersion());

      // installable version
      case 2:
        if (getInstallable() == null)
        {
          return (otherRow.getInstallable() == null) ? 0 : -1;
        }
        if (otherRow.getInstallable() == null)
        {
          return 1;
        }
        // Compares the installable's own version, which can differ from the version of its part
        // that getStatus uses.
        return getInstallable().getVersion().compareTo(otherRow.getInstallable().getVersion());

      // comment
      case 3:
        return compareComment(otherRow);
      default:
        throw new ArrayIndexOutOfBoundsException();
    }
  }

  /**
   * Maps a code from getStatus to lexicon text, with several codes sharing one key: 1, 2 and 5 all
   * read upToDate, and 8 and 9 both read badTarget. Code 0 and any unlisted code give an empty
   * string.
   */
  public static String statusToComment(int status)
  {
    switch (status)
    {
      case 1:
      case 2:
      case 5:
                                    return lex.getText("StationSoftwareView.status.upToDate");
      case 3:
      case 4:
                                    return lex.getText("StationSoftwareView.status.outOfDate");
      // installation required
      case 6:
                                    return lex.getText("StationSoftwareView.status.notInstalled");
      case 7:
                                    return lex.getText("StationSoftwareView.status.badInstallable");
      case 8:
      case 9:
                                    return lex.getText("StationSoftwareView.status.badTarget");
      case 10:
      case 11:
                                    return lex.getText("StationSoftwareView.status.noLocal");
      // commissioning only
      case 12:
                                    return lex.getText("StationSoftwareView.status.needCommissioningOod");
      case 13:
                                    return lex.getText("StationSoftwareView.status.needCommissioningMissing");
      default:                      return "";
    }
  }

  public String getComment()
  {
    // A pending action in installStatus takes precedence over the status text. Ordinals 2 to 5
    // read the installable's version and ordinal 6 reads the current part's version, so those
    // objects must be set for those ordinals.
    switch (this.getInstallStatus().getOrdinal())
    {
      case 2:
                                    return lex.getText("StationSoftwareView.status.install", new Object[]{installable.getVersion()});
      case 3:
                                    return lex.getText("StationSoftwareView.status.upgrade", new Object[]{installable.getVersion()});
      case 4:
                                    return lex.getText("StationSoftwareView.status.reinstall", new Object[]{installable.getVersion()});
      case 5:
                                    return lex.getText("StationSoftwareView.status.downgrade", new Object[]{installable.getVersion()});
      case 6:
                                    return lex.getText("StationSoftwareView.status.uninstall", new Object[]{currentPart.getVersion()});
      default:
        // no change
        return statusToComment(getStatus());
    }
  }

  public BPart getCurrentPart()
  {
    return currentPart;
  }

  /**
   * @return the icon for the given row
   */
  public BImage getPartIcon()
  {
    // Takes the icon from the current part first, then from the installable's part, and last from
    // the installable itself.
    if ( getCurrentPart() == null )
    {
      if ( getInstallablePart() == null )
      {
        return BImage.make(this.getInstallable().getIcon());
      }
      return BImage.make(this.getInstallablePart().getIcon());
    }
    return BImage.make(this.getCurrentPart().getIcon());
  }

  public BVersion getCurrentVersion()
  {
    return currentPart == null? null : currentPart.getVersion();
  }

  public String getInstallableName()
  {
    return installable == null ? null : installable.getInstallableName();
  }

  public BPart getInstallablePart()
  {
    return installable == null ? null : installable.getPart();
  }

  public BPart getHighestVersionedPart()
  {
    return highestVersionInstallable == null? null : highestVersionInstallable.getPart();
  }

  public long getInstallablePartSize()
  {
    if ( installable == null )
    {
      return 0;
    }
    // Long.MIN_VALUE marks a size that has not been computed yet; setInstallable resets the field
    // to it, so the size is computed at most once per installable.
    if ( installablePartSize == Long.MIN_VALUE )
    {
      if (installable instanceof BModuleInstallable)
      {
        // Module sizes are filtered by the target platform's module content and strip-line-numbers
        // setting, so they can differ from the raw installable file size.
        installablePartSize = ((BModulePart)getInstallablePart()).getFilteredFileSize(model.getTargetPlatform().getModuleContent(), model.getTargetPlatform().getStripLineNumbers());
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
    // Falls back to the current installable's version when no latest installable has been set, and
    // gives null only if neither is present.
    return highestVersionInstallable == null? (installable == null ? null : installable.getVersion()) :
           highestVersionInstallable.getVersion();
  }

  public void setLatestAvailableInstallable( BInstallable installable )
  {
    highestVersionInstallable = installable;
  }

  public BVersion getInstallableVersion()
  {
    return installable == null ? null : installable.getVersion();
  }

  public String getPartName()
  {
    // Prefers the installable's name; the current part's name is used only when there is no
    // installable.
    return installable == null ? currentPart.getPartName() : installable.getInstallableName();
  }

  /**
   * @return the number of bytes that will be added or removed from the disk upon commit
   */
  public long getSizeDeltaOnCommit()
  {
    // A fresh install adds the full filtered size of the installable part.
    if ( installStatus == BPartInstallStatus.install )
    {
      return getInstallablePartSize();
    }

    if ( installStatus == BPartInstallStatus.uninstall )
    {
      BInstallable installable;
      if ((installable=currentPart.getInstallable()) != null)
      {
        // The removed size is that of the installable behind the current part, e.g. 500 bytes
        // gives -500. If that installable is null, the code falls through the later checks and
        // returns 0.
        return -1L * installable.getInstallableFileSize();
      }
    }

    if ( (installStatus == BPartInstallStatus.upgrade) ||
         (installStatus == BPartInstallStatus.downgrade) ||
         (installStatus == BPartInstallStatus.reinstall) )
    {
      if ( currentPart.getInstallable() == null )
      {
        return 0;
      }
      // Gives the difference between the new and the old size, e.g. a new size of 1200 and an old
      // size of 1000 gives +200. A negative result means space is freed.
      return getInstallablePartSize() - currentPart.getInstallable().getInstallableFileSize();
    }

    return 0;
  }

  public String getType()
  {
    // The current part's type wins. Without a current part the installable is dereferenced, so it
    // must be non-null in that case.
    if ( currentPart == null )
    {
      if ( installable.getPart() == null )
      {
        return installable.getDisplayName(null);
      }
      return BPart.getPartTypeShortName(installable.getPart().getType());
    }
    return BPart.getPartTypeShortName(currentPart.getType());
  }

  public int hashCode()
  {
    // Uses the same name as getRowId. equals is not overridden, so keys in reverseDepsByRow are
    // still matched by identity.
    return this.getPartName().hashCode();
  }

  public boolean isModule()
  {
    // Uses the current part when present, otherwise the installable's part, so a row with neither
    // gives false.
    return (((currentPart==null? this.getInstallablePart(): currentPart) instanceof BModulePart));
  }

  public void setCurrentPart(BPart currentPart)
  {
    this.currentPart = currentPart;

    // initialize out of date
    outOfDate = model.oodScenario.getPartStatus(currentPart) == BPartInstallStatus.upgrade;

    updateRow();
  }

  public void setInstallable(BInstallable installable)
  {
    // The identity check avoids clearing the cached size and re-querying the scenario when the
    // same installable is set again.
    if (this.installable != installable)
    {
      this.installable = installable;
      this.installablePartSize = Long.MIN_VALUE;
      updateRow();

    }
  }

  public BInstallable getInstallable()
  {
    return this.installable;
  }

  public String toString()
  {
    return this.getPartName();
  }

  public void setForwardDeps(Array deps)
  {
    this.forwardDeps = deps;
    // The flag is reset on each call, so a null or empty list leaves it false. A null list also
    // makes getForwardDeps return null.
    this.needsCommission = false;
    if ( deps == null )
    {
      return;
    }
    for ( int i=0; i<deps.size(); i++ )
    {
      BDependency dep = (BDependency)deps.get(i);
      // Only the first dependency that the scenario's solvers cannot satisfy decides the flag,
      // which becomes true when the target platform does not meet it; later dependencies are not
      // checked.
      if (!dep.canSolveWith(this.model.scenario.getSolutionParameters().solvers))
      {
        this.needsCommission = !model.scenario.getTargetPlatform().meets(dep);
        return;
      }
    }
  }

  public Array getForwardDeps()
  {
    return forwardDeps;
  }

  /**
   * For each row registered through addReverseDep, gives that row's installable part if it has
   * one, else its current part. The order follows HashMap iteration.
   */
  public Array getDependentParts()
  {
    Array parts = new Array(BPart.class);
    Iterator i = reverseDepsByRow.keySet().iterator();
    while (i.hasNext())
    {
      SoftwareTableRow row = (SoftwareTableRow) i.next();
      if (row.getInstallablePart() == null )
      {
        parts.add(row.getCurrentPart());
      }
      else
      {
        parts.add(row.getInstallablePart());
      }
    }
    return parts;
  }

  public Map getReverseDeps()
  {
    return reverseDepsByRow;
  }

  public void addReverseDep(SoftwareTableRow row, BDependency dep)
  {
    // Keyed by row, so a second dependency from the same row replaces the first.
    reverseDepsByRow.put(row, dep);
  }

  public void clearDeps()
  {
    // Empties, in place, the Array that was passed to setForwardDeps, because that reference is
    // stored as is.
    if (forwardDeps != null)
      forwardDeps.clear();
    reverseDepsByRow.clear();
  }

// Status

  public int getStatus()
  {
    // Derives the status code from which of the current part and installable are present, their
    // module statuses and a version check. Unlike the static overload, it returns 13 instead of 6
    // when commissioning is needed, and 12 instead of 3 or 4 when outOfDate is false.
    if (currentPart == null)
    {
      if (installable != null)
      {
        // install required
        if ((installable instanceof BModuleInstallable) && !(((BModulePart)installable.getPart()).getStatus() == BModuleStatus.ok))
        {
          // An installable module whose part status is not ok gives 7 (badInstallable) before
          // commissioning is considered.
          return 7;
        }
        return needsCommission ? 13 : 6;
      }
      // A row with neither object gives 0, which has an empty comment and rank 7.
      return 0;
    }
    else
    {
      if (installable == null)
      {
        // With only a current part, a module gives 10 for nomanifest, 11 for ok and 8 for any
        // other status; non-module parts always give 11. Codes 10 and 11 both read as noLocal.
        if (currentPart instanceof BModulePart)
        {
          BModuleStatus status = ((BModulePart)currentPart).getStatus();
          if (status == BModuleStatus.nomanifest)
          {
            return 10;
          }
          if (status == BModuleStatus.ok)
          {
            return 11;
          }
          return 8;
        }
        else
        {
          return 11;
        }
      }
      else
      {
        BVersion curVersion = currentPart.getVersion();
        BVersion instVersion = installable.getPart().getVersion();

        // Bad module statuses are checked before versions: both bad gives 9, only the installable
        // bad gives 7, and only the current part bad gives 8.
        if ((installable instanceof BModuleInstallable) && !((BModulePart)installable.getPart()).getStatus().equals(BModuleStatus.ok))
        {
          if ((currentPart instanceof BModulePart) && !((BModulePart)currentPart).getStatus().equals(BModuleStatus.ok))
          {
            return 9;
          }
          return 7;
        }

        if ((currentPart instanceof BModulePart) && !((BModulePart)currentPart).getStatus().equals(BModuleStatus.ok))
        {
          return 8;
        }

        switch (curVersion.checkVersionRequirement(instVersion))
        {
          case 2:
                  // same version, compare build times
                  if (currentPart instanceof BModulePart)
                  {
                    BModulePart currentPart = (BModulePart)this.currentPart;
                    BModulePart installablePart = (BModulePart)installable.getPart();
                    // Build times break the tie only when both are present: a newer installable
                    // build gives 3 or 12, an older one gives 1, and equal or missing times fall
                    // through to 2.
                    if ((currentPart.getBuildAbsTime() != null) && (installablePart.getBuildAbsTime() != null))
                    {
                      int cmp = installablePart.getBuildAbsTime().compareTo(currentPart.getBuildAbsTime());
                      if (cmp > 0)
                      {
                        return outOfDate ? 3 : 12;
                      }
                      if (cmp < 0)
                      {
                        return 1;
                      }
                    }
                  }
                  return 2;

          case 4:
                  // Results 4 and 8 become 3 and 4 only when setCurrentPart marked the row out of
                  // date, otherwise 12. Result 16 gives 5, and any other result falls through to
                  // 1.
                  return outOfDate ? 3 : 12;

          case 8:
                  return outOfDate ? 4 : 12;

          case 16:
                  return 5;
          default:
        }

        return 1;
      }
    }
  }

  /**
   * Runs the same decision tree without row state, so it never returns 12 or 13 and works for any
   * pair of installable and part.
   */
  public static int getStatus(BInstallable installable, BPart currentPart)
  {
    if (currentPart == null)
    {
      if (installable != null)
      {
        // install required
        if ((installable instanceof BModuleInstallable) && !(((BModulePart)installable.getPart()).getStatus() == BModuleStatus.ok))
        {
          return 7;
        }
        return 6;
      }
      return 0;
    }
    else
    {
      if (installable == null)
      {
        if (currentPart instanceof BModulePart)
        {
          BModuleStatus status = ((BModulePart)currentPart).getStatus();
          if (status == BModuleStatus.nomanifest)
          {
            return 10;
          }
          if (status == BModuleStatus.ok)
          {
            return 11;
          }
          else
          {
            return 8;
          }
        }
        else
        {
          return 11;
        }
      }
      else
      {
        BVersion curVersion = currentPart.getVersion();
        BVersion instVersion = installable.getPart().getVersion();

        if ((installable instanceof BModuleInstallable) && !((BModulePart)installable.getPart()).getStatus().equals(BModuleStatus.ok))
        {
          if ((currentPart instanceof BModulePart) && !((BModulePart)currentPart).getStatus().equals(BModuleStatus.ok))
          {
            return 9;
          }
          return 7;
        }

        if ((currentPart instanceof BModulePart) && !((BModulePart)currentPart).getStatus().equals(BModuleStatus.ok))
        {
          return 8;
        }

        switch (curVersion.checkVersionRequirement(instVersion))
        {
          case 2:
                  // same version, compare build times
                  if (currentPart instanceof BModulePart)
                  {
                    BModulePart currentModulePart = (BModulePart)currentPart;
                    BModulePart installablePart = (BModulePart)installable.getPart();
                    if ((currentModulePart.getBuildAbsTime() != null) && (installablePart.getBuildAbsTime() != null))
                    {
                      int cmp = installablePart.getBuildAbsTime().compareTo(currentModulePart.getBuildAbsTime());
                      if (cmp > 0)
                      {
                        return 3;
                      }
                      if (cmp < 0)
                      {
                        return 1;
                      }
                    }
                  }
                  return 2;

          case 4:
            return 3;

          case 8:
            return 4;

          case 16:
            return 5;

          default:
        }

        return 1;
      }
    }
  }

  public void updateRow()
  {
    // Asks the model's scenario for the pending status of getPart. It is called from both setters,
    // which keeps getComment and getSizeDeltaOnCommit in step with the row's contents.
    installStatus = model.getScenario().getPartStatus(getPart());
  }

  /**
   * @return the part govened by this table row
   */
  public BPart getPart()
  {
    // Returns the installable's part when an installable is set, even if a current part also
    // exists.
    return this.installable == null ? currentPart : installable.getPart();
  }

  /**
   * @return the installation status of this row
   */
  public BPartInstallStatus getInstallStatus()
  {
    return installStatus;
  }

  public static int getStatusRank ( int status )
  {
    // A lower rank sorts first in compareComment: 7, 8 and 9 rank 0; 3 and 4 rank 1; 12 ranks 2; 6
    // ranks 3; 13 ranks 4; unlisted codes rank 5; 1, 2 and 5 rank 6; and 0, 10 and 11 rank 7.
    switch( status )
    {
      case 0:
      case 10:
      case 11:
        return 7;

      case 1:
      case 2:
      case 5:
        return 6;

      case 3:
      case 4:
        return 1;

      case 6:
        return 3;

      case 7:
      case 8:
      case 9:
        return 0;

      case 12:
        return 2;

      case 13:
        return 4;

      default:
        return 5;
    }
  }

  protected boolean needsCommission()
  {
    return this.needsCommission;
  }

  /**
   * Starts as an empty typed array but becomes whatever setForwardDeps receives, which can be
   * null.
   */
  private Array forwardDeps = new Array(BDependency.class);
  /**
   * Maps each row given to addReverseDep to the dependency given with it; getDependentParts reads
   * only the keys.
   */
  private HashMap reverseDepsByRow = new HashMap();

  /**
   * Stays null until setCurrentPart is called; several methods treat null as "not on the target".
   */
  private BPart currentPart = null;
  private boolean outOfDate = false;
  private boolean needsCommission = false;

  /**
   * Long.MIN_VALUE is the "not computed" sentinel checked by getInstallablePartSize.
   */
  private long installablePartSize = Long.MIN_VALUE;
  private BInstallable installable;
  private SoftwareTableModel model;
  /**
   * Set only through setLatestAvailableInstallable; used for the highest part and version getters.
   */
  private BInstallable highestVersionInstallable = null;

  /**
   * Stays noChange until the first updateRow, so getComment falls back to the status text until
   * then.
   */
  private BPartInstallStatus installStatus = BPartInstallStatus.noChange;

  /**
   * One lexicon shared by all rows, used for the comment text and for the statusToComment text.
   */
  private static Lexicon lex = Lexicon.make("provisioningNiagara");
}
