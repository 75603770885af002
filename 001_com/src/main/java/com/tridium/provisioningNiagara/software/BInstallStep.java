/*
 * Adds one concrete installable to the install scenario built for a remote platform. The
 * constructors store a copy of the installable and, when given, the session its file resolves in.
 * prepareStep copies that file into a temp file in the job's own session when the two sessions
 * differ, repoints the copy's file ord to it and turns on cleanup. updateInstallScenario then
 * appends a local instance of the installable to the scenario's to-install list, or fails the
 * device step. jobComplete deletes the file behind the current ord when cleanup is on.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.file.BIFile;
import javax.baja.file.FileUtil;
import javax.baja.job.BJobState;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;

/**
 * BInstallStep is a job step that installs an installable on a remote platform.
 *
 */
public class BInstallStep extends BAbstractSoftwareStep {

////////////////////////////////////////////////////////////////
// Property "toInstall"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code toInstall} property.
 * @see #getToInstall
 * @see #setToInstall
 */
public static final Property toInstall = newProperty(Flags.READONLY, new BDistribution(), null);

/**
 * Get the {@code toInstall} property.
 * @see #toInstall
 */
public BInstallable getToInstall() { return (BInstallable)get(toInstall); }

/**
 * Set the {@code toInstall} property.
 * @see #toInstall
 */
public void setToInstall(BInstallable v) { set(toInstall, v, null); }

////////////////////////////////////////////////////////////////
// Property "shouldCleanUp"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code shouldCleanUp} property.
 * @see #getShouldCleanUp
 * @see #setShouldCleanUp
 */
public static final Property shouldCleanUp = newProperty(Flags.READONLY, false, null);

/**
 * Get the {@code shouldCleanUp} property.
 * @see #shouldCleanUp
 */
public boolean getShouldCleanUp() { return getBoolean(shouldCleanUp); }

/**
 * Set the {@code shouldCleanUp} property.
 * @see #shouldCleanUp
 */
public void setShouldCleanUp(boolean v) { setBoolean(shouldCleanUp, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BInstallStep.class);
  
  /**
   * Session the installable's file ord resolves against; it is a plain Java field, not a slot. It
   * stays null with the no-arg constructor, and then prepareStep copies nothing.
   */
  private BISession fileSession = null;
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  public BInstallStep()
  {
  }
  
  public BInstallStep(BIFile file, boolean shouldCleanup)
  {
    // Wraps the file as a remote installable and takes the file's own space session as the file
    // session.
    this(BInstallable.makeRemote(file), file.getFileSpace().getSession(), shouldCleanup);
  }
  
  public BInstallStep(BInstallable distro, BISession fileSession, boolean shouldCleanup)
  {
    // Stores a copy so that prepareStep's rewrite of the file ord never changes the caller's
    // installable.
    setToInstall((BInstallable) distro.newCopy());
    setShouldCleanUp(shouldCleanup);
    this.fileSession = fileSession;
  }
  
  ////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////
  

  @Override
  public void prepareStep(BObject context) throws Exception
  {
    // copy the installable file into a local temp file when it lives in another session
    if (fileSession != null && !BOrd.toSession(context).equals(fileSession))
    {
      // The ord is resolved against the original session, where the file really lives.
      BIFile source = (BIFile) getToInstall().getInstallableFileOrd().get((BObject) fileSession);
      BBatchJobService service = (BBatchJobService) BOrd.make("service:batchJob:BatchJobService").get(context);
      // The temp file keeps the source's extension.
      BIFile dest = service.makeTempFile(source.getExtension());
      FileUtil.pipe(source, dest);
      // The ord is repointed to the temp file's session-relative ord, so every later read of
      // toInstall sees the local copy.
      getToInstall().setInstallableFileOrd(dest.getOrdInSession());
      // Marks the temp copy for deletion in jobComplete.
      setShouldCleanUp(true);
    }
  }
  
  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails deviceStepDetails, DaemonSessionTaskListener daemonSessionTaskListener, InstallScenario installScenario, NiagaraNetworkJobOp op) throws Exception
  {
    // A new array is built so the incoming scenario's to-install list is left unchanged.
    Array<BInstallable> toInstallCurrent = new Array<>(installScenario.getToInstall());
    BInstallable installToAdd = getToInstall().makeLocalInstance();
    // With no local instance, the step is failed with the file ord as the message argument and the
    // scenario is returned as it came, so nothing is added.
    if (installToAdd == null)
    {
      deviceStepDetails.failed("provisioningNiagara", "InstallStep.installableNotFound", getToInstall().getInstallableFileOrd().toString(op));
      deviceStepDetails.complete(BJobState.failed);
      return installScenario;
    }
    toInstallCurrent.add(installToAdd);
    // Target platform, uninstall list and unmet dependencies carry over unchanged; only the
    // to-install list grows by one, and the listener passed in replaces the old one.
    return new InstallScenario(
      installScenario.getTargetPlatform(), 
      daemonSessionTaskListener, 
      installScenario.getModulesToUninstall(), 
      installScenario.getUnmetDependencies(), 
      toInstallCurrent.trim(),
      LocalInstallableRegistry.getInstance()
    );
  }
  
  @Override
  public void jobComplete(DeviceNetworkJobOp op)
  {
    // True either from the constructor argument or because prepareStep made a temp copy.
    if (getShouldCleanUp())
    {
      // The ord is resolved with no base object.
      BIFile resourceFile = (BIFile) getToInstall().getInstallableFileOrd().get();
      try
      {
        // A failed delete is swallowed so that job completion goes on.
        resourceFile.delete();
      }
      catch (Exception e)
      {
        // doesn't matter, just a temp file
      }
    }
  }
  
  @Override
  public BIcon getIcon()
  {
    return getToInstall().getIcon();
  }
  
  @Override
  public String toString(Context cx)
  {
    // The installable's display text fills the lexicon pattern.
    return lex.getText("InstallStep.display", new Object[]{ getToInstall().toString(cx) });
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  /** Lexicon instance */
  public final static Lexicon lex = Lexicon.make("provisioningNiagara");
}
