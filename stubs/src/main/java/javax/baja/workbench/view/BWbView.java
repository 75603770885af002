// Stand-in for the Niagara framework's BWbView: a view Workbench shows on a target: loaded by loadValue, its content a widget.
package javax.baja.workbench.view;

import javax.baja.sys.*;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.workbench.BWbEditor;

public class BWbView extends BWbEditor
{
  public BWidget getContent() { return content; }
  public void setContent(BWidget content)
  {
    if (this.content != null && this.content.getParent() == this) remove(this.content);
    this.content = content;
    if (content != null && content.getParent() == null) add("content", content);
  }
  public BTransferWidget getTransferWidget() { return transfer; }
  public void setTransferWidget(BTransferWidget w) { transfer = w; }
  public BMenu[] getViewMenus() { return null; }
  public BToolBar getViewToolBar() { return null; }
  public void deactivated() {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbView.class);
  private BWidget content;
  private BTransferWidget transfer;
  /** The numbered commands (find, replace, goto ...) a view may turn on. */
  public void setCommandEnabled(int id, boolean enabled) { if (enabled) enabledCommands.add(id); else enabledCommands.remove(id); }
  public boolean isCommandEnabled(int id) { return enabledCommands.contains(id); }
  public javax.baja.ui.CommandArtifact invokeCommand(int id) throws Exception { return null; }
  private final java.util.Set<Integer> enabledCommands = new java.util.HashSet<>();
}
