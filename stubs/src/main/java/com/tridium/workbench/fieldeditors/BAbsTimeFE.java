// Stand-in for the Niagara framework's BAbsTimeFE: edits a time.
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.*;
import javax.baja.workbench.BWbEditor;

public class BAbsTimeFE extends BWbEditor
{
  public BAbsTimeFE() {}
  public BAbsTimeFE(BAbsTime t) { time = t; }
  public void setTime(BAbsTime t) { time = t; }
  protected void doLoadValue(BObject v, Context cx) { time = (BAbsTime)v; }
  /**
   * Returns the held time and ignores v, since this stub has no widget for editing.
   */
  protected BObject doSaveValue(BObject v, Context cx) { return time; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbsTimeFE.class);
  private BAbsTime time = BAbsTime.NULL;
}
