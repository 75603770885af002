/*
 * Copies a file from the local file system to a station. The factory is offered only outside a
 * batch job, and only when the source file, if one is given, belongs to the local file system
 * instance. makeStep asks for a local file when the source is not a file, then reuses the parent's
 * makeStep. Because getType is overridden here, the step comes back stamped with this factory's
 * type.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BCopyLocalFileFactory
    extends BCopyFileFactory
{

////////////////////////////////////////////////////////////////
// BObject 
////////////////////////////////////////////////////////////////

  public static final BCopyLocalFileFactory INSTANCE = new BCopyLocalFileFactory();
  public static final Type TYPE = Sys.loadType(BCopyLocalFileFactory.class);
   
  public Type getType() { return TYPE; }
  protected BCopyLocalFileFactory() {}
  

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getDescription(Context ctx)
  {
    return lex.getText("CopyLocalFileFactory.description");
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("file.png");

////////////////////////////////////////////////////////////////
// BCopyFileFactory
////////////////////////////////////////////////////////////////

  public boolean isValidFor(BBatchJob batch, BObject target, Type stageType, BObject source)
      throws Exception
  {
    if (batch != null) return false;  // not offered within a batch job
    
    //Only files from the local file system can be copied.
    if (source != null && source instanceof BIFile) 
    {
      // The file space is compared with the single local file system instance; files from any
      // other space are refused.
      if (!((BIFile) source).getFileSpace().equals(BFileSystem.INSTANCE)) 
      {
        return false;
      }
    }
    
    // The parent's session check between target and file still applies after the local-only
    // checks.
    return super.isValidFor(batch, target, stageType, source);
  }
  
  public BJobStep makeStep(BWidget parent, BBatchJob batch, BObject target, BObject source, 
      Context cx)
    throws Exception
  {
    if (!(source instanceof BIFile))
    {
      // The chooser gets only a prompt text, unlike the parent's chooser, which sets a start
      // directory and filters; a null result means it was cancelled.
      source = (BObject) BFileChooserDialog.chooseFile(parent, lex.getText("CopyFileFactory.local.dlgText"));
      if (source == null) return null;
    }
    // source is now a BIFile, so the parent uses it directly and does not open its own chooser.
    return super.makeStep(parent, batch, target, source, cx);
  }

  
}
