// Stand-in for the Niagara framework's BLicenseArchiveFile: the file type of a ".lar" licence archive (a zip of
// .license and .certificate files).
package com.tridium.platform.license;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLicenseArchiveFile
  extends BDataFile
{
  public BLicenseArchiveFile(BIFileStore store)
  {
    super(store);
  }

  /** The file type's own instance, over no file. */
  public BLicenseArchiveFile() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseArchiveFile.class);
}
