// Stand-in for the Niagara framework's AgentFilter: picks the agents of a type.
package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Type;

public abstract class AgentFilter
{
  public abstract boolean include(TypeInfo agent);
  public static AgentFilter is(Type type)
  {
    return new AgentFilter() { public boolean include(TypeInfo a) { return a.is(type.getTypeInfo()); } };
  }
}
