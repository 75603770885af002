// Stand-in for the Niagara framework's BWidgetShell: the window a widget tree lives in.
package javax.baja.ui;

import javax.baja.sys.*;

public abstract class BWidgetShell extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetShell.class);
  public BWidget getContent() { return content; }
  public void setContent(BWidget content)
  {
    if (this.content != null && this.content.getParent() == this) remove(this.content);
    this.content = content;
    if (content != null && content.getParent() == null) add("content", content);
  }
  public void enterBusy() { busy++; }
  public void exitBusy() { busy--; }
  public boolean isBusy() { return busy > 0; }
  private int busy;
  private BWidget content;
}
