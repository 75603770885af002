// Stand-in for the Niagara framework's BComponentSpace: the space of a station's components; adds enabled mix-ins to the
// components of the types they are agents on.
package javax.baja.space;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.baja.naming.BISession;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BComponentSpace extends BSpace
{
  public BComponentSpace(String name, BComponent root)
  {
    super(name);
    this.root = root;
  }

  public BComponent getRootComponent() { return root; }

  public BISession getSession() { return session; }
  public void setSession(BISession session) { this.session = session; }

  public void enableMixIn(Type mixIn)
  {
    if (mixIns.contains(mixIn)) return;
    mixIns.add(mixIn);
    addMixIns(root);
  }

  /** Adds each enabled mix-in to the component and its descendants whose type it is an agent on. */
  public void addMixIns(BComponent c)
  {
    for (Type m : mixIns)
    {
      for (TypeInfo on : m.getTypeInfo().getAgentOn())
      {
        String name = m.getModuleName() + "_" + m.getTypeName();
        if (c.getType().is(on.getTypeSpec().getResolvedType()) && c.getSlot(name) == null)
          c.add(name, (BComponent)m.getInstance());
      }
    }
    for (BComponent k : c.getChildComponents()) addMixIns(k);
  }

  /** Brings a proxy space up to date with its station; the in-process stand-in always is. */
  public void sync() {}

  public boolean hasMixIns() { return !mixIns.isEmpty(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentSpace.class);

  private final BComponent root;
  private final List<Type> mixIns = new CopyOnWriteArrayList<>();
  private volatile BISession session;
}
