// Stand-in for the Niagara framework's BWbEditor: a widget that loads a value, lets the user change it and saves it back.
package javax.baja.workbench;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BWbEditor extends BWidget
{
  public static final Action setModified = newAction(0, null);
  public void setModified() { invoke(setModified, null, null); }
  public void doSetModified() { if (locked == 0) modified = true; }

  public final void loadValue(BObject value) { loadValue(value, null); }
  public final void loadValue(BObject value, Context cx)
  {
    this.value = value;
    try { doLoadValue(value, cx); }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
    modified = false;
  }
  protected void doLoadValue(BObject value, Context cx) throws Exception {}

  public final BObject saveValue() throws Exception { return saveValue(null); }
  public final BObject saveValue(Context cx) throws Exception
  {
    BObject v = doSaveValue(value, cx);
    if (v != null) value = v;
    modified = false;
    return value;
  }
  protected BObject doSaveValue(BObject value, Context cx) throws Exception { return value; }

  public BObject getCurrentValue() { return value; }
  public boolean isModified() { return modified; }
  public boolean isModifiedStateLocked() { return locked > 0; }
  public void lockModifiedState() { locked++; }
  public void unlockModifiedState() { locked--; }
  private int locked;
  public BWbShell getWbShell() { return BWbShell.getWbShell(this); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbEditor.class);
  private BObject value;
  private boolean modified;
  private boolean readonly;
}
