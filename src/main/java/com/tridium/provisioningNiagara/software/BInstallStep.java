package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonClientEncodingInfo;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.job.BJobState;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Uploads and installs an installable.
 */
public class BInstallStep extends BAbstractSoftwareStep
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "toInstall"


  /**
   * Slot for the {@code toInstall} property.
   * The installable to upload.
   * @see #getToInstall
   * @see #setToInstall
   */
  public static final Property toInstall = newProperty(Flags.READONLY, new BDistribution(), null);

  /**
   * Get the {@code toInstall} property.
   * The installable to upload.
   * @see #toInstall
   */
  public BInstallable getToInstall() { return (BInstallable)get(toInstall); }

  /**
   * Set the {@code toInstall} property.
   * The installable to upload.
   * @see #toInstall
   */
  public void setToInstall(BInstallable v) { set(toInstall, v, null); }

  //endregion

  //region Property "shouldCleanUp"


  /**
   * Slot for the {@code shouldCleanUp} property.
   * If true, the Installable file will be removed after the
   * installation has been attempted.
   * @see #getShouldCleanUp
   * @see #setShouldCleanUp
   */
  public static final Property shouldCleanUp = newProperty(Flags.READONLY, false, null);

  /**
   * Get the {@code shouldCleanUp} property.
   * If true, the Installable file will be removed after the
   * installation has been attempted.
   * @see #shouldCleanUp
   */
  public boolean getShouldCleanUp() { return getBoolean(shouldCleanUp); }

  /**
   * Set the {@code shouldCleanUp} property.
   * If true, the Installable file will be removed after the
   * installation has been attempted.
   * @see #shouldCleanUp
   */
  public void setShouldCleanUp(boolean v) { setBoolean(shouldCleanUp, v, null); }

  //endregion

  //region Property "passPhrase"


  /**
   * Slot for the {@code passPhrase} property.
   * The passphrase the installable's files were encoded with, when it is
   * not the host's system passphrase; installing sets it as the host's.
   * @see #getPassPhrase
   * @see #setPassPhrase
   */
  public static final Property passPhrase = newProperty(Flags.READONLY, BPassword.DEFAULT, null);

  /**
   * Get the {@code passPhrase} property.
   * @see #passPhrase
   */
  public BPassword getPassPhrase() { return (BPassword)get(passPhrase); }

  /**
   * Set the {@code passPhrase} property.
   * @see #passPhrase
   */
  public void setPassPhrase(BPassword v) { set(passPhrase, v, null); }

  //endregion

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallStep.class);

  //endregion

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * No-op constructor available for decoding.
   */
  public BInstallStep()
  {
  }

  /**
   * Constructs a new BInstallStep to upload the specified Installable file.
   *
   * @param toInstall The file to upload.
   * @param shouldCleanUp Whether the file should be deleted after installation.
   */
  public BInstallStep(BIFile toInstall, boolean shouldCleanUp)
  {
    // The session is taken from the file itself so prepareStep can compare it with the target's
    // session.
    this(BInstallable.makeRemote(toInstall), toInstall.getFileSpace().getSession(), shouldCleanUp);
  }

  /**
   * Constructs a new BInstallStep to upload the specified Installable. The Installable is copied.
   *
   * @param toInstall The installable to upload.
   * @param fileSession The session containing the installable file.
   * @param shouldCleanUp Whether the file should be deleted after installation.
   */
  public BInstallStep(BInstallable toInstall, BISession fileSession, boolean shouldCleanUp)
  {
    // Holds a copy, so the later setInstallableFileOrd in prepareStep does not change the caller's
    // installable.
    setToInstall((BInstallable)toInstall.newCopy());
    setShouldCleanUp(shouldCleanUp);
    // Not a property, so it is null after decoding through the no-arg constructor.
    this.fileSession = fileSession;
  }

  /**
   * In the case where we are dealing with multiple sessions we need to be
   * able to transfer our installable file to the target session.
   * @param target - The object on the target session. Usually this will be
   *               the top level station BComponent
   */
  public void prepareStep(BObject target) throws Exception
  {
    // A null session means the step was decoded or given no session, and no transfer is attempted.
    if (fileSession != null)
    {
      BISession targetSession = BOrd.toSession(target);
      if (!targetSession.equals(fileSession))
      {
        // Get the file we are using toInstall.
        BIFile from = (BIFile)getToInstall().getInstallableFileOrd().get((BObject)fileSession);

        // Get the batch job service on the target station to create our temp file
        BBatchJobService batch = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(target);
        // The temp file comes from the target station's batch job service, so it lives in the
        // target's session, and the source extension is kept.
        BIFile to = batch.makeTempFile(from.getExtension());

        // Pipe it over there.
        BajaFileUtil.pipe(from, to);
        // Now set our installable file to point to that.
        getToInstall().setInstallableFileOrd(to.getOrdInSession());
        // The temp copy is always deleted after the job, whatever shouldCleanUp was set to in the
        // constructor.
        setShouldCleanUp(true);
      }
    }
  }

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details,
                                               DaemonSessionTaskListener listener,
                                               InstallScenario scenario,
                                               NiagaraNetworkJobOp op)
    throws Exception
  {
    // Copied into an ArrayList because the list from Arrays.asList is fixed size and add would
    // throw.
    List<BInstallable> toInstall = new ArrayList<>(Arrays.asList(scenario.getToInstall()));

    BInstallable installable = getToInstall().makeLocalInstance();
    // With no local instance, the step is marked failed and the scenario comes back unchanged, so
    // nothing is added for this step.
    if (installable == null)
    {
      details.failed("provisioningNiagara", "InstallStep.installableNotFound", getToInstall().getInstallableFileOrd().toString(op));
      details.complete(BJobState.failed);
      return scenario;
    }
    toInstall.add(installable);

    return new InstallScenario(
      scenario.getTargetPlatform(),
      listener,
      scenario.getModulesToUninstall(),
      scenario.getUnmetDependencies(),
      toInstall.toArray(new BInstallable[toInstall.size()]),
      LocalInstallableRegistry.getInstance());
  }

  /**
   * With a passphrase, files encoded with it may be installed.
   */
  @Override
  protected boolean validatePassPhrase(BDaemonSession session, PBEEncodingInfo encodingInfo)
    throws Exception
  {
    // The default passphrase keeps the superclass check. Otherwise only encodings that match the
    // configured passphrase are accepted.
    if (getPassPhrase().isDefault()) return super.validatePassPhrase(session, encodingInfo);
    return encodingInfo.matches(getPassPhrase().getValue());
  }

  /**
   * With a passphrase, the transfer makes it the host's system passphrase.
   */
  @Override
  protected Optional<Consumer<FileTransferMessage>> updateMessageInitializer(PBEEncodingInfo encodingInfo,
                                                                             BDaemonSession session)
    throws Exception
  {
    // With no encoding info or the default passphrase, the superclass initializer is used. Only
    // otherwise does the configured passphrase go into the transfer message.
    if (encodingInfo == null || getPassPhrase().isDefault()) return super.updateMessageInitializer(encodingInfo, session);
    return Optional.of(DaemonClientEncodingInfo.makeMessageInitializer(session, Optional.of(encodingInfo),
                                                                       Optional.of(getPassPhrase().getValue())));
  }

  @Override
  public void deviceNetworkJobComplete(DeviceNetworkJobOp op)
  {
    // Deletion is best effort. An exception is swallowed and the superclass is still notified.
    if (getShouldCleanUp())
    {
      BIFile file = (BIFile)getToInstall().getInstallableFileOrd().get();
      try
      {
        file.delete();
      }
      catch (Exception e)
      {
        // best-effort cleanup, failures are ignored
      }
    }
    super.deviceNetworkJobComplete(op);
  }

  @Override
  public BIcon getIcon()
  {
    return getToInstall().getIcon();
  }

  /**
   * Returns how this step will display in the BatchDriverNetwork view as a BDeviceJobStep.
   */
  public String toString(Context cx)
  {
    return lex.getText("InstallStep.display", new Object[]{getToInstall().toString(cx)});
  }

  /**
   * The session that holds the Installable file.
   */
  private BISession fileSession = null;

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
