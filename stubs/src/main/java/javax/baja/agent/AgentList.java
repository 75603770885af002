// Stand-in for the Niagara framework's AgentList: the agents (views, editors) on a type, by type spec.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.List;
import javax.baja.registry.TypeInfo;

public class AgentList
{
  public AgentList(List<TypeInfo> agents) { this.agents = new ArrayList<>(agents); }

  public int size() { return agents.size(); }
  public TypeInfo get(int i) { return agents.get(i); }

  public void remove(String typeSpec) { agents.removeIf(a -> a.getTypeSpec().toString().equals(typeSpec)); }

  public boolean contains(String typeSpec)
  {
    for (TypeInfo a : agents) if (a.getTypeSpec().toString().equals(typeSpec)) return true;
    return false;
  }

  public AgentList filter(AgentFilter f)
  {
    List<TypeInfo> l = new ArrayList<>();
    for (TypeInfo a : agents) if (f.include(a)) l.add(a);
    return new AgentList(l);
  }

  public TypeInfo getDefault() { return agents.isEmpty() ? null : agents.get(0); }

  private final List<TypeInfo> agents;
}
