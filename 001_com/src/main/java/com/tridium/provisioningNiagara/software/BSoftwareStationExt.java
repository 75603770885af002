/*
 * Records the station's platform software configuration as a snapshot file and reads it back on
 * request. The snapshot actions connect to the station's daemon and initialise its module list.
 * They then write the remote platform as a zipped bog under the provisioningNiagara station data
 * folder and stamp lastUpdate. getPlatformSnapshot decodes that file. Both snapshot actions start
 * through startAsyncAction and finish by reporting either completion or an exception to the
 * returned listener.
 */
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
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Station extension to gather a description of the software configuration
 *
 */
public class BSoftwareStationExt 
  extends BProvisioningStationExt
{
////////////////////////////////////////////////////////////////
//  BSoftwareStationExt
////////////////////////////////////////////////////////////////

  public BAbsTime getLastUpdate() { return (BAbsTime) get(lastUpdate); }

  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  public BDaemonPlatform getPlatformSnapshot() { return (BDaemonPlatform) invoke(getPlatformSnapshot, null, null); }

  public void takeSnapshot() { invoke(takeSnapshot, null, null); }

  public void takeSnapshotWithNotify(BString param) { invoke(takeSnapshotWithNotify, param, null); }

  public static final Property lastUpdate = newProperty(1, BAbsTime.NULL, null);

  public static final Action getPlatformSnapshot = newAction(4, null);

  public static final Action takeSnapshot = newAction(20, null);

  /**
   * Does the same work as takeSnapshot, but passes its string argument to startAsyncAction and is
   * flagged to notify when the action completes.
   */
  public static final Action takeSnapshotWithNotify = newAction(20, BString.DEFAULT,
      BFacets.make("notifyActionComplete", BBoolean.TRUE));

  public Type getType() { return TYPE; }

  public String getDisplayNameInParent(Context cx) {
    return Lexicon.make(TYPE.getModule(), cx).getText("SoftwareStationExt");
  }

////////////////////////////////////////////////////////////////
//  CRUD
////////////////////////////////////////////////////////////////

  public void doTakeSnapshot(Context cx) throws Exception
  {
    // The plain action runs the notify variant with a null argument.
    doTakeSnapshotWithNotify(null, cx);
  }

  public void doTakeSnapshotWithNotify(BString s, Context cx) throws Exception
  {
    CanceledListener listener = startAsyncAction(s, cx);

    try
    {
      // An unoperational station finishes at once as complete, without touching the snapshot file
      // or lastUpdate.
      if (isUnoperational())
      {
        asyncActionComplete(listener, null, cx);
        return;
      }

      BDaemonSession session = getDaemonSession();

      // Without a daemon session no file is written and lastUpdate is unchanged, yet the action
      // still reports completion.
      if (session != null)
      {
        BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(session, null, false);

        platform.checkSession();
        platform.getModuleList().init();
        
        OutputStream out = BFileSystem.INSTANCE.makeFile(getBogFilePath()).getOutputStream();        
        try
        {
          ValueDocEncoder encoder = new ValueDocEncoder(out);
          // Transient slots are encoded too, so they are kept in the snapshot.
          encoder.setEncodeTransients(true);
          encoder.setZipped(true);
          encoder.encodeDocument(platform);
          // Closing the encoder finishes the zipped document, and the finally block still closes
          // the file stream if encoding throws.
          encoder.close();
        }
        finally
        {
          out.close();
        }
        // lastUpdate moves only after the file has been written without an exception.
        setLastUpdate(BAbsTime.now());
      }
    }
    catch(Exception e)
    {
      // Returning here reports a failed snapshot once, as an exception, and not also as complete.
      asyncActionException(listener, e, cx);
      return;
    }
    asyncActionComplete(listener, null, cx);
  }

  public BDaemonPlatform doGetPlatformSnapshot() throws Exception
  {
    BIFile file = BFileSystem.INSTANCE.findFile(getBogFilePath());

    // Null when no snapshot file exists yet for this station.
    return (file == null) ? null
                          : (BDaemonPlatform) new ValueDocDecoder(file).decodeDocument();
  }

////////////////////////////////////////////////////////////////
//  Component
////////////////////////////////////////////////////////////////

  protected FilePath getBogFilePath()
  {
    // The path is ^provisioningNiagara/stationData/<station name>/software/snapshot.bog, giving
    // each station its own file.
    return new FilePath("^provisioningNiagara/stationData").merge(getNiagaraStation().getStationName())
                                                           .merge("software/snapshot.bog");
  }

  public void started()
  {
    Property platformSnapshot = getProperty("platformSnapshot");

    // Removing that property also resets lastUpdate to NULL, which stays until the next successful
    // snapshot sets it.
    if (platformSnapshot != null)
    {
      remove(platformSnapshot, null);
      setLastUpdate(BAbsTime.NULL);
    }
  }

////////////////////////////////////////////////////////////////
//  Misc
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }

  private final static BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");

////////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////////

  public final static Type TYPE = Sys.loadType(BSoftwareStationExt.class);
}
