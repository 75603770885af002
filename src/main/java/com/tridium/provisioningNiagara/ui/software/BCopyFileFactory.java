/*
 * Makes a step that copies a file to a station. isValidFor hides the factory when the source file
 * is in a different session from the target. makeStep uses the source file if it is one, or
 * otherwise asks for a file with a chooser that starts at the target's "file:^" and rejects
 * directories. It then hands the file to BInstallSoftwareFactory. An installable file may
 * therefore turn into an install step rather than a plain copy, and the returned step is restamped
 * with this factory's type.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

public class BCopyFileFactory
    extends BStationStepFactory
{

////////////////////////////////////////////////////////////////
// BObject 
////////////////////////////////////////////////////////////////

  public static final BCopyFileFactory INSTANCE = new BCopyFileFactory();
  public static final Type TYPE = Sys.loadType(BCopyFileFactory.class);
   
  public Type getType() { return TYPE; }
  protected BCopyFileFactory() {}
  

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getDescription(Context ctx)
  {
    return lex.getText("CopyFileFactory.description");
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("file.png");

////////////////////////////////////////////////////////////////
// BStationStepFactory
////////////////////////////////////////////////////////////////

  public boolean isValidFor(BBatchJob batch, BObject target, Type stageType, BObject source)
      throws Exception
  {
    //Prevent creation of a copy file step if the file
    //and batch job aren't in the same session.
    if (source != null && source instanceof BIFile) 
    {
      // The target's session must equal the session of the file's file space; a file on another
      // host is refused.
      if (!BOrd.toSession(target).equals(((BIFile) source).getFileSpace().getSession())) 
      {
        return false;
      }
    }
    
    // Sources that are not files, null included, skip the session check and are judged only by the
    // superclass.
    return super.isValidFor(batch, target, stageType, source);
  }
  
  public BJobStep makeStep(BWidget parent, BBatchJob batch, BObject target, BObject source, 
      Context cx)
    throws Exception
  {
    BIFile src = null;
    if (source instanceof BIFile)
    {
      src = (BIFile) source;
    }
    else
    {
      // Offered filters are IFileFilter.all plus one that rejects directories, so only files can
      // be picked.
      src = BFileChooserDialog.chooseFile(parent, 
          BImage.make(Lexicon.make("platform").getText("FileChooserDialog.file.icon")),
          Lexicon.make("platform").getText("FileChooserDialog.file.title"),
          lex.getText("CopyFileFactory.supervisor.dlgText"),
          (BIFile)BOrd.make("file:^").get(target),
          IFileFilter.all,
          new IFileFilter(){
            public boolean accept(BIFile f)
            {
              return !(f instanceof BIDirectory);
            }
            public String getDescription(Context cx)
            {
              return "TODO";
            }
          },
          null);
    }

    // A cancelled chooser yields no step.
    if (src == null) return null;
    
    // target takes the ioOrd role in the delegate, which may also return null after its own error
    // or prompt dialogs.
    BJobStep step = BInstallSoftwareFactory.INSTANCE.makeStep(parent, batch, target, (BObject) src, cx);
    
    if (step != null)
    {
      // getType is virtual, so a subclass such as BCopyLocalFileFactory stamps its own type here.
      step.setFactoryType(getType().getTypeSpec());
    }
    
    return step;
  }

  
}
