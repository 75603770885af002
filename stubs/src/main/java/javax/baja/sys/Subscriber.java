// Stand-in for the Niagara framework's Subscriber: hears the events of the components it subscribes to, and of their descendants down to the depth asked.
package javax.baja.sys;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Subscriber
{
  public void subscribe(BComponent c) { subscribe(c, 0); }
  public void subscribe(BComponent c, int depth)
  {
    if (components.add(c)) c.addSubscriber(this);
    if (depth > 0) for (BComponent kid : c.getChildComponents()) subscribe(kid, depth - 1);
  }
  public void subscribe(BComponent[] cs) { for (BComponent c : cs) subscribe(c); }

  public void unsubscribe(BComponent c)
  {
    if (components.remove(c)) c.removeSubscriber(this);
  }

  public void unsubscribeAll() { for (BComponent c : components.toArray(new BComponent[0])) unsubscribe(c); }

  public boolean isSubscribed(BComponent c) { return components.contains(c); }

  public void event(BComponentEvent event) {}

  private final Set<BComponent> components = ConcurrentHashMap.newKeySet();
}
