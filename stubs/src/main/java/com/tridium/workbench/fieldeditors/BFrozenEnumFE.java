// Stand-in for the Niagara framework's BFrozenEnumFE: picks one tag of a frozen enum.
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.*;
import javax.baja.workbench.BWbEditor;

public class BFrozenEnumFE extends BWbEditor
{
  public BFrozenEnumFE() {}
  /** The user's pick. */
  public void select(BFrozenEnum e) { value = e; }
  protected void doLoadValue(BObject v, Context cx) { value = (BFrozenEnum)v; }
  protected BObject doSaveValue(BObject v, Context cx) { return value; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrozenEnumFE.class);
  private BFrozenEnum value;
}
