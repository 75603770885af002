/*
 * Copies one file into a directory on the target platform by adding a BFileInstallable to the
 * shared install scenario built by BAbstractSoftwareStep. The file constructor records the source
 * ord, file name, destination directory body and the source file's session. prepareStep copies a
 * source held in another session into a batch-job temp file and marks it for cleanup.
 * updateInstallScenario maps station-home destinations under the device's station directory, and
 * deviceNetworkJobComplete deletes any temp copy.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BFileInstallable;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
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

///////////////////////////////////////////////////////////////////////////////////////////////////
// BFileCopyStep
///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Copies a single file into a destination directory on the target platform.
 */
public class BFileCopyStep extends BAbstractSoftwareStep
  {
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  public BOrd getSourceFileOrd() { return (BOrd)get(sourceFileOrd); }
  public void setSourceFileOrd(BOrd v) {set(sourceFileOrd, v, null);}
  /**
   * Kept as an ord within its session so the step can be stored as a property; prepareStep may
   * point it at a temp copy instead.
   */
  public static final Property sourceFileOrd = newProperty(Flags.READONLY, BOrd.NULL, null);
  
  public String getDestinationFileName() { return getString(destinationFileName); }
  public void setDestinationFileName(String v) { setString(destinationFileName, v, null); }
  public static final Property destinationFileName = newProperty(Flags.READONLY, "", null);

  public String getDestinationDirPathBody() { return getString(destinationDirPathBody); }
  public void setDestinationDirPathBody(String v) { setString(destinationDirPathBody, v, null); }
  /**
   * Only the path body is stored; updateInstallScenario rebuilds a FilePath from it on each run.
   */
  public static final Property destinationDirPathBody = newProperty(Flags.READONLY, "!", null);

  public boolean getShouldCleanUp() { return getBoolean(shouldCleanUp); }
  public void setShouldCleanUp(boolean v) { setBoolean(shouldCleanUp, v, null); }
  /**
   * Set only by prepareStep when it made a temp copy, so deviceNetworkJobComplete deletes only
   * files this step created.
   */
  public static final Property shouldCleanUp = newProperty(Flags.READONLY | Flags.HIDDEN, false, null);

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileCopyStep.class);

////////////////////////////////////////////////////////////////
// BFileCopyStep
////////////////////////////////////////////////////////////////
  private BISession fileSession = null;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////     
  public BFileCopyStep() {}

  public BFileCopyStep(BIFile source, FilePath destDirPath){

    this.setSourceFileOrd(source.getOrdInSession());
    this.setDestinationFileName(source.getFileName());
    this.setDestinationDirPathBody(destDirPath.getBody());
    this.fileSession = source.getFileSpace().getSession();
  }
  
  
  @SuppressWarnings("rawtypes")
  public void prepareStep(BObject subject) throws Exception{
    // fileSession is only known when the step was built from a file; if that file lives in another session, copy it locally
    if(fileSession != null && !BOrd.toSession(subject).equals(fileSession)){
      // copy the source file into a temp file of the batch job service
      BIFile sourceFile = (BIFile)this.getSourceFileOrd().get((BObject)fileSession);
      
      // The temp file comes from the batch job service reached through the subject, so the copy
      // lives in the same session as the job.
      BOrd batchServiceOrd = BOrd.make("service:batchJob:BatchJobService");
      BBatchJobService service = (BBatchJobService)batchServiceOrd.get(subject);
      BIFile tmp = service.makeTempFile(sourceFile.getExtension());
      FileUtil.pipe(sourceFile, tmp);

      this.setSourceFileOrd(tmp.getOrdInSession());
      this.setShouldCleanUp(true);
    }
  }
  
  public InstallScenario updateInstallScenario(BDeviceStepDetails details, DaemonSessionTaskListener listener, InstallScenario scenario, NiagaraNetworkJobOp op) throws Exception{
    
    BIFile sourceBIFile = (BIFile)this.getSourceFileOrd().get();
    FilePath destDirPath = new FilePath(getDestinationDirPathBody());

    // Station-home paths are moved under !stations/<device id>, keeping each name in order; e.g. a
    // destination with names a and b, for a device whose id string is S, becomes !stations/S/a/b.
    if(destDirPath.isStationHomeAbsolute()){
      FilePath stationPath = new FilePath("!stations").merge(details.getDeviceId().toString());
      
      for(int i=0; i<destDirPath.depth(); i++)
        stationPath = stationPath.merge(destDirPath.nameAt(i));
      
      destDirPath = stationPath;
    }

    // Returns a new scenario containing the earlier installables plus this file, with uninstalls
    // and unmet dependencies carried over unchanged.
    Array installables = new Array(scenario.getToInstall());
    installables.add(new BFileInstallable(sourceBIFile, this.getDestinationFileName(), destDirPath));

    return new InstallScenario(scenario.getTargetPlatform(), listener, scenario.getModulesToUninstall(), scenario.getUnmetDependencies(), (BInstallable[])installables.trim(), LocalInstallableRegistry.getInstance());
  }

  public void deviceNetworkJobComplete(DeviceNetworkJobOp op){
    // Only a temp copy made by prepareStep is deleted; a failed delete is printed and does not
    // stop the superclass completion.
    if(this.getShouldCleanUp()){
      BIFile source = (BIFile)getSourceFileOrd().get();
      try{
        source.delete();
      }
      catch(Exception e){
        e.printStackTrace();  
      }
    }
    super.deviceNetworkJobComplete(op);
  }

  /**
   * Falls back to the generic file icon when the name has no extension or the file-type lookup
   * throws.
   */
  public BIcon getIcon() {
    try {
      String ext = FileUtil.getExtension(getDestinationFileName());
      if (ext == null || ext.length() == 0) {
        return icon;
      }
      return Sys.getRegistry().getFileTypeForExtension(ext).getInstance().getIcon();
    } catch(Exception e) {
    }
    return icon;
  }
  
  public String toString(Context context) { 
    return lex.getText("FileCopyStep.display", new Object[] {getDestinationFileName(), getDestinationDirPathBody()});
  }
  
  private static final BIcon icon = BIcon.std("file.png");
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
  
}
