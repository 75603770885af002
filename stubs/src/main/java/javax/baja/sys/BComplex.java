// Stand-in for the Niagara framework's BComplex: a value made of slots; holds each instance's property values.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;

public abstract class BComplex extends BValue
{
////////////////////////////////////////////////////////////////
// Slot declaration
////////////////////////////////////////////////////////////////

  protected static Property newProperty(int flags, BValue def, BFacets facets) { return new Property(flags, def, facets, false); }
  protected static Property newProperty(int flags, BValue def) { return newProperty(flags, def, null); }
  protected static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }
  protected static Property newProperty(int flags, int def, BFacets facets) { return newProperty(flags, BInteger.make(def), facets); }
  protected static Property newProperty(int flags, long def, BFacets facets) { return newProperty(flags, BLong.make(def), facets); }
  protected static Property newProperty(int flags, float def, BFacets facets) { return newProperty(flags, BFloat.make(def), facets); }
  protected static Property newProperty(int flags, double def, BFacets facets) { return newProperty(flags, BDouble.make(def), facets); }
  protected static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }

  protected static Action newAction(int flags, BValue param, BFacets facets) { return new Action(flags, param, facets); }
  protected static Action newAction(int flags, BFacets facets) { return new Action(flags, null, facets); }

  protected static Topic newTopic(int flags, BFacets facets) { return new Topic(flags, facets); }
  protected static Topic newTopic(int flags) { return new Topic(flags, null); }

////////////////////////////////////////////////////////////////
// Identity in the tree
////////////////////////////////////////////////////////////////

  public boolean isComplex() { return true; }

  public BComplex getParent() { return parent; }
  public Property getPropertyInParent() { return propertyInParent; }
  public String getName() { return propertyInParent == null ? null : propertyInParent.getName(); }

  public String getDisplayName(Context cx)
  {
    if (parent != null && propertyInParent != null)
    {
      javax.baja.util.BFormat f = parent.displayNames.get(propertyInParent.getName());
      return f != null ? f.format(parent, cx) : getDisplayNameInParent(cx);
    }
    return getType().getDisplayName(cx);
  }

  /** The name this complex shows under its parent, unless the parent set another. */
  public String getDisplayNameInParent(Context cx) { return SlotPath.unescape(getName()); }

  public String getDisplayName(Slot slot, Context cx)
  {
    javax.baja.util.BFormat f = displayNames.get(slot.getName());
    if (f != null) return f.format(this, cx);
    BValue v = slot instanceof Property ? get((Property)slot) : null;
    if (v instanceof BComplex) return ((BComplex)v).getDisplayNameInParent(cx);
    return SlotPath.unescape(slot.getName());
  }

  public void setDisplayName(Slot slot, javax.baja.util.BFormat format, Context cx) { displayNames.put(slot.getName(), format); }

  public SlotPath getSlotPath()
  {
    List<String> names = new ArrayList<>();
    for (BComplex c = this; c.parent != null; c = c.parent) names.add(0, c.getName());
    StringBuilder sb = new StringBuilder("slot:/");
    for (int i = 0; i < names.size(); i++) sb.append(i == 0 ? "" : "/").append(names.get(i));
    return new SlotPath(sb.toString());
  }

  public BOrd getNavOrd() { return BOrd.make("station:|" + getSlotPath()); }

  public BComponent getRootComponent()
  {
    BComplex c = this;
    while (c.parent != null) c = c.parent;
    return c instanceof BComponent ? (BComponent)c : null;
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public Slot getSlot(String name)
  {
    for (Slot s : getType().getSlots()) if (s.getName().equals(name)) return s;
    synchronized (this) { return dynamics.get(name); }
  }

  public Property getProperty(String name)
  {
    Slot s = getSlot(name);
    return s instanceof Property ? (Property)s : null;
  }


  public Slot[] getSlotsArray()
  {
    List<Slot> all = new ArrayList<>(getType().getSlots());
    synchronized (this) { all.addAll(dynamics.values()); }   // a component adds and removes under its lock
    return all.toArray(new Slot[0]);
  }

  public SlotCursor<Slot> getSlots() { return new SlotCursor<>(this, java.util.Arrays.asList(getSlotsArray())); }

  public Property[] getPropertiesArray() { return filter(Property.class).toArray(new Property[0]); }
  public synchronized Property[] getDynamicPropertiesArray() { return dynamics.values().toArray(new Property[0]); }

  public SlotCursor<Property> getProperties() { return new SlotCursor<>(this, filter(Property.class)); }

  private <T extends Slot> List<T> filter(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    for (Slot s : getSlotsArray()) if (cls.isInstance(s)) list.add(cls.cast(s));
    return list;
  }

  public synchronized int getFlags(Slot slot)
  {
    Integer f = flagOverrides.get(slot);
    return f != null ? f : slot.getFlags();
  }

  public void setFlags(Slot slot, int flags) { setFlags(slot, flags, null); }
  public synchronized void setFlags(Slot slot, int flags, Context cx) { flagOverrides.put(slot, flags); }

  public BFacets getSlotFacets(Slot slot) { return slot.getFacets(); }

////////////////////////////////////////////////////////////////
// Values
////////////////////////////////////////////////////////////////

  public BValue get(String name)
  {
    Property p = getProperty(name);
    return p == null ? null : get(p);
  }

  public synchronized BValue get(Property p)
  {
    BValue v = values.get(p);
    if (v == null && !values.containsKey(p) && p.def != null)
    {
      v = p.def instanceof BComplex ? p.def.newCopy(true) : p.def;
      values.put(p, v);
      if (v instanceof BComplex) adopt((BComplex)v, p);
    }
    return v;
  }

  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public int getInt(Property p) { return ((BNumber)get(p)).getInt(); }
  public long getLong(Property p) { return ((BLong)get(p)).getLong(); }
  public String getString(Property p) { return get(p).toString(); }

  public void set(String name, BValue v) { set(getProperty(name), v, null); }
  public void set(Property p, BValue v) { set(p, v, null); }

  public void set(Property p, BValue v, Context cx)
  {
    if (p == null) throw new IllegalArgumentException("no such property");
    BValue old;
    synchronized (this)
    {
      old = get(p);
      if (old == v || (v instanceof BSimple && v.equals(old))) return;
      if (v instanceof BComplex && ((BComplex)v).parent != null)
        throw new IllegalStateException("value is already parented: " + ((BComplex)v).getName());
      values.put(p, v);
      if (old instanceof BComplex) ((BComplex)old).orphan();
      if (v instanceof BComplex) adopt((BComplex)v, p);
    }
    if (old instanceof BComponent && ((BComponent)old).isRunning()) ((BComponent)old).stop();
    if (v instanceof BComponent && isRunningTree()) ((BComponent)v).start();
    propertyChanged(p, cx);
  }

  public void setBoolean(Property p, boolean v) { set(p, BBoolean.make(v), null); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public void setInt(Property p, int v) { set(p, BInteger.make(v), null); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public void setLong(Property p, long v, Context cx) { set(p, BLong.make(v), cx); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }

  /** Tells the owning component that a property changed (a struct passes the change up as its own property). */
  void propertyChanged(Property p, Context cx)
  {
    if (parent != null && propertyInParent != null) parent.propertyChanged(propertyInParent, cx);
  }

  boolean isRunningTree()
  {
    for (BComplex c = this; c != null; c = c.parent)
      if (c instanceof BComponent) return ((BComponent)c).isRunning();
    return false;
  }

  void adopt(BComplex child, Property p)
  {
    child.parent = this;
    child.propertyInParent = p;
  }

  void orphan()
  {
    parent = null;
    propertyInParent = null;
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  public BValue newCopy(boolean exact)
  {
    BComplex copy = (BComplex)getType().getInstance();
    synchronized (this)
    {
      for (Map.Entry<Property, BValue> e : values.entrySet())
      {
        if (e.getKey().dynamic) continue;
        BValue v = e.getValue();
        if (v instanceof BComplex) { v = v.newCopy(exact); copy.adopt((BComplex)v, e.getKey()); }
        copy.values.put(e.getKey(), v);
      }
      for (Property d : dynamics.values())
      {
        BValue v = get(d);
        if (v instanceof BComplex) v = v.newCopy(exact);
        Property np = new Property(getFlags(d), v, d.getFacets(), true);
        np.name = d.name;
        copy.dynamics.put(d.name, np);
        copy.values.put(np, v);
        if (v instanceof BComplex) copy.adopt((BComplex)v, np);
      }
      copy.flagOverrides.putAll(flagOverrides);
    }
    return copy;
  }

  public boolean equivalent(Object o)
  {
    if (o == this) return true;
    if (!(o instanceof BComplex) || ((BComplex)o).getType() != getType()) return false;
    BComplex c = (BComplex)o;
    for (Property p : getPropertiesArray())
    {
      BValue a = get(p), b = c.get(p.getName());
      if (a == null ? b != null : !a.equivalent(b)) return false;
    }
    return true;
  }

  /** Sets each frozen property to a copy of the other complex's value. */
  public void copyFrom(BComplex from)
  {
    for (Property p : getPropertiesArray())
    {
      if (p.isDynamic()) continue;
      BValue v = from.get(p.getName());
      if (v != null) set(p, v instanceof BComplex ? v.newCopy(true) : v, null);
    }
  }

  public String toString(Context cx) { return getDisplayName(cx); }

  public static final Type TYPE = Sys.loadType(BComplex.class);

  final Map<Property, BValue> values = new HashMap<>();
  final LinkedHashMap<String, Property> dynamics = new LinkedHashMap<>();
  final Map<Slot, Integer> flagOverrides = new HashMap<>();
  final Map<String, javax.baja.util.BFormat> displayNames = new HashMap<>();
  BComplex parent;
  Property propertyInParent;
}
