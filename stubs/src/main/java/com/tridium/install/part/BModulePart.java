// Stand-in for the Niagara framework's BModulePart: a module (jar) part, with its build time.
package com.tridium.install.part;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModulePart
  extends BPart
{
  /** When the module was built (manifest "Module-Build-Time"); null time when unknown. */
  public static final Property buildTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getBuildAbsTime() { BAbsTime t = (BAbsTime)get(buildTime); return t.isNull() ? null : t; }
  public void setBuildAbsTime(BAbsTime v) { set(buildTime, v == null ? BAbsTime.NULL : v, null); }

  public static final Type TYPE = Sys.loadType(BModulePart.class);
  public Type getType() { return TYPE; }

  /** ok for a module its manifest named, nomanifest when it has no name. */
  public BModuleStatus getStatus() { return getPartName().isEmpty() ? BModuleStatus.nomanifest : BModuleStatus.ok; }
}
