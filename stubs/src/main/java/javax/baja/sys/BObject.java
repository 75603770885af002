// Stand-in for the Niagara framework's BObject: root of every Baja object, with its Type.
package javax.baja.sys;

public abstract class BObject
{
  public abstract Type getType();

  public BIcon getIcon() { return BIcon.std("object.png"); }

  public boolean isComponent() { return false; }
  public BComponent asComponent() { return (BComponent)this; }
  public boolean isSimple() { return false; }
  public boolean isComplex() { return false; }

  public String toString(Context cx) { return toString(); }

  /** The agents on this object's type and its super types, from the module type lists. */
  public javax.baja.agent.AgentList getAgents() { return getAgents(null); }
  public javax.baja.agent.AgentList getAgents(Context cx) { return Sys.getRegistry().getAgents(getType()); }

  public static final Type TYPE = Sys.loadType(BObject.class);
}
