// Stand-in for the Niagara framework's BIntegerFE: edits an integer.
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.*;
import javax.baja.workbench.BWbEditor;

public class BIntegerFE extends BWbEditor
{
  public BIntegerFE() {}
  /**
   * The text changes only on load, because this stub has no field to type into.
   */
  protected void doLoadValue(BObject v, Context cx) { text = String.valueOf(v); }
  protected BObject doSaveValue(BObject v, Context cx) { return BInteger.make(Integer.parseInt(text.trim())); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntegerFE.class);
  private String text = "0";
}
