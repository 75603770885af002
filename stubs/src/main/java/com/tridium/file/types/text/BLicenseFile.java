// Stand-in for the Niagara framework's BLicenseFile: the file type of a ".license" file (a vendor licence's XML text).
package com.tridium.file.types.text;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLicenseFile
  extends BDataFile
{
  public BLicenseFile(BIFileStore store)
  {
    super(store);
  }

  /** The file type's own instance, over no file. */
  public BLicenseFile() {}

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLicenseFile.class);
}
