// Stand-in for the Niagara framework's BFilesystemAttributes: size and free space (KB) of one file system of a host.
package com.tridium.platform;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFilesystemAttributes extends BStruct
{
  public static final Property totalSpace = newProperty(1, 0L, null);
  public long getTotalSpace() { return getLong(totalSpace); }
  public void setTotalSpace(long v) { setLong(totalSpace, v, null); }

  public static final Property freeSpace = newProperty(1, 0L, null);
  public long getFreeSpace() { return getLong(freeSpace); }
  public void setFreeSpace(long v) { setLong(freeSpace, v, null); }

  public BFilesystemAttributes() {}

  public BFilesystemAttributes(long totalKb, long freeKb)
  {
    setTotalSpace(totalKb);
    setFreeSpace(freeKb);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilesystemAttributes.class);
}
