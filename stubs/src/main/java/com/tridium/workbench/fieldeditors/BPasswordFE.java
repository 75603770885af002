// Stand-in for the Niagara framework's BPasswordFE: edits a password.
package com.tridium.workbench.fieldeditors;

import javax.baja.security.BPassword;
import javax.baja.sys.*;
import javax.baja.workbench.BWbEditor;

public class BPasswordFE extends BWbEditor
{
  public BPasswordFE() {}
  /** The user's typing. */
  public void setText(String s) { text = s; }
  public String getText() { return text; }
  protected void doLoadValue(BObject v, Context cx) { text = v instanceof BPassword ? ((BPassword)v).getValue() : ""; }
  protected BObject doSaveValue(BObject v, Context cx) { return BPassword.make(text); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordFE.class);
  private String text = "";
}
