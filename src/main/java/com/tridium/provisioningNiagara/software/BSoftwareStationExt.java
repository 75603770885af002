package com.tridium.provisioningNiagara.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.BProvisioningStationExt;

import java.io.OutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BSoftwareStationExt is the station extension that acts as the
 * interface point to software objects on the station.
 */
public class BSoftwareStationExt extends BProvisioningStationExt
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "lastUpdate"

  /**
   * Slot for the {@code lastUpdate} property.
   * The last time a snapshot of the remote platform was taken.
   * @see #getLastUpdate
   * @see #setLastUpdate
   */
  public static final Property lastUpdate = newProperty(Flags.READONLY, BAbsTime.NULL, null);

  /**
   * Get the {@code lastUpdate} property.
   * The last time a snapshot of the remote platform was taken.
   * @see #lastUpdate
   */
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }

  /**
   * Set the {@code lastUpdate} property.
   * The last time a snapshot of the remote platform was taken.
   * @see #lastUpdate
   */
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  //endregion Property "lastUpdate"

  //region Action "getPlatformSnapshot"

  /**
   * Slot for the {@code getPlatformSnapshot} action.
   * @see #getPlatformSnapshot()
   */
  public static final Action getPlatformSnapshot = newAction(Flags.HIDDEN, null);

  /**
   * Invoke the {@code getPlatformSnapshot} action.
   * @see #getPlatformSnapshot
   */
  public BDaemonPlatform getPlatformSnapshot() { return (BDaemonPlatform)invoke(getPlatformSnapshot, null, null); }

  //endregion Action "getPlatformSnapshot"

  //region Action "takeSnapshot"

  /**
   * Slot for the {@code takeSnapshot} action.
   * @see #takeSnapshot()
   */
  public static final Action takeSnapshot = newAction(Flags.HIDDEN | Flags.ASYNC, null);

  /**
   * Invoke the {@code takeSnapshot} action.
   * @see #takeSnapshot
   */
  public void takeSnapshot() { invoke(takeSnapshot, null, null); }

  //endregion Action "takeSnapshot"

  //region Action "takeSnapshotWithNotify"

  /**
   * Slot for the {@code takeSnapshotWithNotify} action.
   * This is a hidden helper action so Provisioner can invoke
   * a snapshot with the extra notifyActionComplete facet.
   * @see #takeSnapshotWithNotify(BString)
   */
  public static final Action takeSnapshotWithNotify = newAction(Flags.HIDDEN | Flags.ASYNC, BString.DEFAULT, BFacets.make("notifyActionComplete", BBoolean.TRUE));

  /**
   * Invoke the {@code takeSnapshotWithNotify} action.
   * This is a hidden helper action so Provisioner can invoke
   * a snapshot with the extra notifyActionComplete facet.
   * @see #takeSnapshotWithNotify
   */
  public void takeSnapshotWithNotify(BString invokeId) { invoke(takeSnapshotWithNotify, invokeId, null); }

  //endregion Action "takeSnapshotWithNotify"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSoftwareStationExt.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("SoftwareStationExt");
  }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  public void doTakeSnapshot(Context cx)
    throws Exception
  {
    // A plain snapshot is the notify variant with no invoke id.
    doTakeSnapshotWithNotify(null, cx);
  }

  public void doTakeSnapshotWithNotify(BString invokeId, Context cx)
    throws Exception
  {
    // Every path must end with exactly one asyncActionComplete or asyncActionException for this
    // listener.
    CanceledListener canceledListener = startAsyncAction(invokeId, cx);
    try
    {
      // An unoperational extension completes at once without a snapshot, and lastUpdate is left
      // unchanged.
      if (isUnoperational())
      {
        asyncActionComplete(canceledListener, null, cx);
        return;
      }

      BDaemonSession session = getDaemonSession();
      // With no daemon session, the action still completes normally but nothing is written.
      if (session != null)
      {
        // Make, init, and save the snapshot
        BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(session, null, false);
        platform.checkSession();
        platform.getModuleList().init();

        BIFile bogFile = BFileSystem.INSTANCE.makeFile(getBogFilePath());
        OutputStream out = bogFile.getOutputStream();
        try
        {
          ValueDocEncoder enc = new ValueDocEncoder(out);
          // Transient slots are encoded too, and the document is zipped. doGetPlatformSnapshot
          // reads it back with ValueDocDecoder.
          enc.setEncodeTransients(true);
          enc.setZipped(true);
          enc.encodeDocument(platform);
          enc.close();
        }
        finally
        {
          // The stream is closed even when encoding throws. The exception then reaches
          // asyncActionException.
          out.close();
        }

        // Update date info
        setLastUpdate(BAbsTime.now());
      }
    }
    catch (Exception e)
    {
      asyncActionException(canceledListener, e, cx);
      return;
    }

    asyncActionComplete(canceledListener, null, cx);
  }

  public BDaemonPlatform doGetPlatformSnapshot()
    throws Exception
  {
    BIFile bogFile = BFileSystem.INSTANCE.findFile(getBogFilePath());
    // Null means no snapshot has been saved for this station name.
    if (bogFile == null)
    {
      return null;
    }
    ValueDocDecoder dec = new ValueDocDecoder(bogFile);
    return (BDaemonPlatform)dec.decodeDocument();
  }


  ////////////////////////////////////////////////////////////////
  // Internal
  ////////////////////////////////////////////////////////////////

  protected FilePath getBogFilePath()
  {
    // Keyed by station name. For a station "Plant1" the path is
    // ^^provisioningNiagara/stationData/Plant1/software/snapshot.bog, so a renamed station no
    // longer finds its earlier snapshot.
    return new FilePath("^^provisioningNiagara/stationData").merge(getNiagaraStation().getStationName()).merge("software/snapshot.bog");
  }


  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  @Override
  public void started()
  {
    // Remove old slotomatic property platformSnapshot
    Property property = getProperty("platformSnapshot");
    // A platformSnapshot property, when present, is removed and lastUpdate is reset to null, so
    // the time no longer refers to the removed data.
    if (property != null)
    {
      remove(property, null);
      setLastUpdate(BAbsTime.NULL);
    }
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }
  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");
}
