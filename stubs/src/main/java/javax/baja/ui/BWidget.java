// Stand-in for the Niagara framework's BWidget: a widget: keeps its state (enabled, visible, children) and paints nothing; links topics to actions.
package javax.baja.ui;

import javax.baja.sys.*;
import javax.baja.util.Lexicon;

public class BWidget extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidget.class);

  public BWidgetShell getShell()
  {
    for (BComplex p = this; p != null; p = p.getParent()) if (p instanceof BWidgetShell) return (BWidgetShell)p;
    return owner == null ? null : owner.getShell();
  }

  /** Where a widget that is not in a tree (a dialog) belongs. */
  public void setOwner(BWidget owner) { this.owner = owner; }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public void relayout() {}
  public void requestFocus() {}
  public void computePreferredSize() {}
  public double getPreferredWidth() { return 0; }
  public double getPreferredHeight() { return 0; }
  public Lexicon getLexicon() { return Lexicon.make(getType().getModuleName()); }

  /** When the source fires the topic, invoke the action on this widget with the event. */
  public void linkTo(String name, BComponent source, Slot sourceSlot, Slot targetSlot)
  {
    new Subscriber()
    {
      public void event(BComponentEvent e)
      {
        if (e.getId() == BComponentEvent.TOPIC_FIRED && e.getSlot() == sourceSlot)
          invoke((Action)targetSlot, e.getValue(), e.getContext());
      }
    }.subscribe(source);
  }

  private BWidget owner;
  private boolean enabled = true;
  private boolean visible = true;
  public void linkTo(BComponent source, Slot sourceSlot, Slot targetSlot) { linkTo(null, source, sourceSlot, targetSlot); }
}
