// Stand-in for the Niagara framework's BWbComponentView: a view on a component; hears the events of the components it registers for.
package javax.baja.workbench.view;

import javax.baja.sys.*;

public class BWbComponentView extends BWbView
{

  /** Hear the component's events (handleComponentEvent) while the view is loaded. */
  public void registerForComponentEvents(BComponent c, int depth) { subscriber.subscribe(c, depth); }
  public void handleComponentEvent(BComponentEvent event) {}

  /** When autoRegisterForComponentEvents is on, a loaded component is registered for. */
  protected boolean autoRegisterForComponentEvents = true;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbComponentView.class);

  private final Subscriber subscriber = new Subscriber()
  {
    public void event(BComponentEvent e) { handleComponentEvent(e); }
  };
}
