// Stand-in for the Niagara framework's BWbShell: the Workbench window: hyperlinks, the active ord, busy state and its commands.
package javax.baja.workbench;

import java.util.ArrayList;
import java.util.List;
import javax.baja.naming.BOrd;
import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.workbench.view.BWbView;

public abstract class BWbShell extends BWidgetShell
{
  /** The Workbench shell the widget lives in, or null. */
  public static BWbShell getWbShell(BWidget w)
  {
    Object s = w == null ? null : w.getShell();
    return s instanceof BWbShell ? (BWbShell)s : null;
  }

  /** Shows the view on the target, as Workbench does when the user goes to the ord: loadValue(target). */
  public BWbView show(BWbView view, BOrd ord, BObject target) throws Exception
  {
    activeOrd = ord;
    setContent(view);
    view.loadValue(target);
    return view;
  }

  public BOrd getActiveOrd() { return activeOrd; }

  /** Records the hyperlink and makes it the active ord. */
  public void hyperlink(BOrd ord) { hyperlinks.add(ord); activeOrd = ord; }
  public void hyperlink(javax.baja.naming.BOrd ord, Object hyperlinkInfo) { hyperlink(ord); }
  public List<BOrd> getHyperlinks() { return hyperlinks; }


  public Command getRefreshCommand() { return refresh; }
  public Command getSaveCommand() { return save; }
  public BWbView getActiveView() { return getContent() instanceof BWbView ? (BWbView)getContent() : null; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbShell.class);
  private BOrd activeOrd = BOrd.NULL;
  private final List<BOrd> hyperlinks = new ArrayList<>();
  private final Command refresh = new Command(this, "Refresh")
  {
    public javax.baja.ui.CommandArtifact doInvoke() throws Exception
    {
      BWbView v = getActiveView();
      if (v != null) v.loadValue(v.getCurrentValue());
      return null;
    }
  };
  private final Command save = new Command(this, "Save")
  {
    public javax.baja.ui.CommandArtifact doInvoke() throws Exception
    {
      BWbView v = getActiveView();
      if (v != null) v.saveValue();
      return null;
    }
  };
}
