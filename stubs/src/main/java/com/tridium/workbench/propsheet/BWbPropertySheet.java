// Stand-in for the Niagara framework's BWbPropertySheet: Workbench's default editor of a component, the last agent of every
// component type; it keeps the component it loaded and paints nothing.
package com.tridium.workbench.propsheet;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbEditor;

public class BWbPropertySheet extends BWbEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbPropertySheet.class);
}
