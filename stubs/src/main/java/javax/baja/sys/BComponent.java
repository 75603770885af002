// Stand-in for the Niagara framework's BComponent: a complex with a life cycle, dynamic slots, children, actions,
// topics and subscribers.
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.util.IFuture;

public class BComponent extends BComplex implements javax.baja.space.BISpaceNode
{
  public boolean isComponent() { return true; }

////////////////////////////////////////////////////////////////
// Dynamic slots and children
////////////////////////////////////////////////////////////////

  public Property add(String name, BValue value) { return add(name, value, 0, null, null); }
  public Property add(String name, BValue value, int flags) { return add(name, value, flags, null, null); }
  public Property add(String name, BValue value, int flags, Context cx) { return add(name, value, flags, null, cx); }

  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    Property p;
    synchronized (this)
    {
      if (name == null || name.endsWith("?"))
      {
        String base = name == null ? (value.getType().getTypeName()) : name.substring(0, name.length() - 1);
        name = base;
        for (int i = 1; getSlot(name) != null; i++) name = base + i;
      }
      else if (getSlot(name) != null)
        throw new IllegalArgumentException("slot already exists: " + name);
      if (value instanceof BComplex && ((BComplex)value).parent != null)
        throw new IllegalStateException("value is already parented");
      // Only the child's isParentLegal is checked in this stub; this component's own isChildLegal
      // is never consulted, unlike Niagara, which refuses an add when either check fails.
      if (value instanceof BComponent && !((BComponent)value).isParentLegal(this))
        throw new IllegalArgumentException("illegal parent for " + value.getType());
      p = new Property(flags, value, facets, true);
      p.name = name;
      dynamics.put(name, p);
      values.put(p, value);
      if (value instanceof BComplex) adopt((BComplex)value, p);
    }
    BComponentSpace space = value instanceof BComponent ? getComponentSpace() : null;
    if (space != null && space.hasMixIns()) space.addMixIns((BComponent)value);
    if (value instanceof BComponent && isRunning()) ((BComponent)value).start();
    if (isRunning()) added(p, cx);
    fireEvent(BComponentEvent.PROPERTY_ADDED, p, value, cx);
    return p;
  }

  public void remove(String name) { remove(getProperty(name), null); }
  public void remove(Property p) { remove(p, null); }
  public void remove(BComplex child) { remove(child.getPropertyInParent(), null); }

  public void remove(Property p, Context cx)
  {
    if (p == null) return;
    if (!p.dynamic) throw new IllegalArgumentException("cannot remove frozen slot " + p);
    BValue old;
    synchronized (this)
    {
      if (dynamics.remove(p.name) == null) return;
      old = values.remove(p);
    }
    if (old instanceof BComponent && ((BComponent)old).isRunning()) ((BComponent)old).stop();
    if (old instanceof BComplex) ((BComplex)old).orphan();
    if (isRunning()) removed(p, old, cx);
    fireEvent(BComponentEvent.PROPERTY_REMOVED, p, old, cx);
  }

  public void rename(Property p, String newName) { rename(p, newName, null); }

  /**
   * Renaming here fires no component event and calls no rename callback, unlike Niagara, so
   * subscribers never hear of the new name.
   */
  public synchronized void rename(Property p, String newName, Context cx)
  {
    if (!p.dynamic || getSlot(newName) != null) throw new IllegalArgumentException("cannot rename " + p + " to " + newName);
    LinkedHashMap2.rename(dynamics, p.name, newName);
    p.name = newName;
  }

  public synchronized void removeAll()
  {
    for (Property p : getDynamicPropertiesArray()) remove(p);
  }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    for (Property p : getPropertiesArray())
    {
      BValue v = get(p);
      if (cls.isInstance(v)) list.add(cls.cast(v));
    }
    return list.toArray((T[])java.lang.reflect.Array.newInstance(cls, list.size()));
  }

  public BComponent[] getChildComponents() { return getChildren(BComponent.class); }

  public BComponent getParentComponent()
  {
    BComplex p = getParent();
    while (p != null && !(p instanceof BComponent)) p = p.getParent();
    return (BComponent)p;
  }

  /** The mix-in of the given type on this component, or null. */
  public BComponent getMixIn(Type type)
  {
    for (BComponent c : getChildComponents()) if (c.getType().is(type)) return c;
    return null;
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void started() throws Exception {}
  public void stopped() throws Exception {}
  public void descendantsStarted() throws Exception {}
  public void changed(Property property, Context context) {}
  public void added(Property property, Context context) {}
  public void removed(Property property, BValue oldValue, Context context) {}
  public void fired(Topic topic, BValue event, Context context) {}
  public void subscribed() {}
  public void unsubscribed() {}
  public void serviceStarted() throws Exception {}
  public void serviceStopped() throws Exception {}
  public boolean isParentLegal(BComponent parent) { return true; }
  public boolean isChildLegal(BComponent child) { return true; }

  void propertyChanged(Property p, Context cx)
  {
    if (isRunning()) changed(p, cx);
    fireEvent(BComponentEvent.PROPERTY_CHANGED, p, get(p), cx);
  }

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  public boolean isRunning() { return running; }

  /** Starts this component and its descendants: started() top-down, then descendantsStarted(). */
  public void start()
  {
    if (running) return;
    running = true;
    try { started(); }
    catch (Exception e) { e.printStackTrace(); }
    for (BComponent c : getChildComponents()) c.start();
    try { descendantsStarted(); }
    catch (Exception e) { e.printStackTrace(); }
  }

  public void stop()
  {
    if (!running) return;
    for (BComponent c : getChildComponents()) c.stop();
    running = false;
    try { stopped(); }
    catch (Exception e) { e.printStackTrace(); }
  }

////////////////////////////////////////////////////////////////
// Actions and topics
////////////////////////////////////////////////////////////////

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  public BValue invoke(Action action, BValue arg, Context cx)
  {
    if (arg == null && action.param != null) arg = action.param;
    if ((getFlags(action) & Flags.ASYNC) != 0)
    {
      post(action, arg, cx);
      return null;
    }
    return doInvoke(action, arg, cx);
  }

  /**
   * This stub runs the action at once on the caller's thread and returns null instead of a future,
   * where Niagara queues an asynchronous action for later.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    doInvoke(action, arg, cx);
    return null;
  }

  /** Calls the public doXxx method named by the action. */
  public BValue doInvoke(Action action, BValue arg, Context cx)
  {
    String name = "do" + Character.toUpperCase(action.getName().charAt(0)) + action.getName().substring(1);
    for (Method m : getClass().getMethods())
    {
      if (!m.getName().equals(name)) continue;
      Class<?>[] pt = m.getParameterTypes();
      Object[] args;
      if (pt.length == 0) args = new Object[0];
      else if (pt.length == 1 && pt[0] == Context.class) args = new Object[] { cx };
      else if (pt.length == 1) args = new Object[] { arg };
      else if (pt.length == 2) args = new Object[] { arg, cx };
      else continue;
      try
      {
        Object r = m.invoke(this, args);
        return r instanceof BValue ? (BValue)r : null;
      }
      catch (InvocationTargetException e)
      {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException) throw (RuntimeException)t;
        if (t instanceof Error) throw (Error)t;
        throw new BajaRuntimeException(t);
      }
      catch (IllegalAccessException e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    throw new ActionInvokeException("no method " + name + " on " + getType());
  }

  public void fire(Topic topic, BValue event, Context cx)
  {
    fired(topic, event, cx);
    fireEvent(BComponentEvent.TOPIC_FIRED, topic, event, cx);
  }

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  public boolean isSubscribed() { return !subscribers.isEmpty(); }

  void addSubscriber(Subscriber s)
  {
    if (subscribers.contains(s)) return;
    subscribers.add(s);
    if (subscribers.size() == 1) subscribed();
  }

  void removeSubscriber(Subscriber s)
  {
    if (subscribers.remove(s) && subscribers.isEmpty()) unsubscribed();
  }

  /** Makes sure the component's values are fresh for a while: a short subscription. */
  public void lease()
  {
    // This stub's lease subscribes and unsubscribes at once, so it only fires subscribed() and
    // unsubscribed() once when nobody is subscribed; it keeps no timed subscription and ignores
    // depth and time, unlike Niagara, which holds the lease open for the given time.
    if (isSubscribed()) return;
    Subscriber s = new Subscriber();
    s.subscribe(this);
    s.unsubscribe(this);
  }

  public void lease(int depth) { lease(); }
  public void lease(int depth, long time) { lease(); }

  void fireEvent(int id, Slot slot, BValue value, Context cx)
  {
    if (subscribers.isEmpty()) return;
    BComponentEvent e = new BComponentEvent(id, this, slot, value, cx);
    for (Subscriber s : subscribers) s.event(e);
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  public BComponentSpace getComponentSpace()
  {
    BComponent root = getRootComponent();
    return root instanceof BStation ? ((BStation)root).getSpace() : null;
  }

  public synchronized Object getHandle()
  {
    if (handle == null) handle = Integer.toHexString(handles.incrementAndGet());
    return handle;
  }

  public BISession getSession()
  {
    BComponentSpace space = getComponentSpace();
    return space == null ? null : space.getSession();
  }

  /** Puts the dynamic properties in the given order (frozen ones keep theirs). */
  public synchronized void reorder(Property[] order)
  {
    // Reordering fires no component event in this stub.
    java.util.LinkedHashMap<String, Property> next = new java.util.LinkedHashMap<>();
    for (Property p : order) if (dynamics.containsKey(p.getName())) next.put(p.getName(), p);
    for (Property p : dynamics.values()) next.putIfAbsent(p.getName(), p);
    dynamics.clear();
    dynamics.putAll(next);
  }

  /** The framework's extension hook: a component answers what it knows, null otherwise. */
  public Object fw(int id, Object a, Object b, Object c, Object d) { return null; }

  public String getNavName() { return getName(); }
  public String getNavDisplayName(Context cx) { return getDisplayName(cx); }
  public javax.baja.nav.BINavNode getNavParent() { return getParentComponent(); }
  public javax.baja.nav.BINavNode[] getNavChildren() { return getChildComponents(); }
  public boolean hasNavChildren() { return getChildComponents().length > 0; }
  public javax.baja.nav.BINavNode getNavChild(String name)
  {
    BValue v = get(name);
    return v instanceof BComponent ? (BComponent)v : null;
  }

  public BOrd getOrdInSpace() { return BOrd.make(getSlotPath().toString()); }
  public BOrd getOrdInHost() { return BOrd.make("station:|" + getSlotPath()); }
  public javax.baja.naming.BHost getHost() { return BOrd.toSession(this).getHost(); }
  public BComponentSpace getSpace() { return getComponentSpace(); }
  public boolean isMounted() { return getComponentSpace() != null; }
  public boolean isPendingMove() { return pendingMove; }
  public void setPendingMove(boolean pendingMove) { this.pendingMove = pendingMove; }

  public BOrd getOrdInSession() { return BOrd.make("station:|" + getSlotPath()); }
  public BOrd getAbsoluteOrd() { return BOrd.make("local:|" + getOrdInSession()); }
  public BOrd getHandleOrd() { return BOrd.make("station:|h:" + getHandle()); }

  /** The rights of the context's user on this component: all when no user is named. */
  public javax.baja.security.BPermissions getPermissions(Context cx)
  {
    if (cx == null || cx.getUser() == null) return javax.baja.security.BPermissions.all;
    return cx.getUser().getPermissions();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponent.class);

  private static final AtomicInteger handles = new AtomicInteger();
  private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
  private volatile boolean running;
  private Object handle;
  private boolean pendingMove;
}
