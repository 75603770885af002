// Stand-in for the Niagara framework's TypeInfo: what the registry knows of a type, including the types it is an agent on.
package javax.baja.registry;

import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class TypeInfo
{
  public TypeInfo(Type type) { this.type = type; }

  public String getTypeName() { return type.getTypeName(); }
  public String getModuleName() { return type.getModuleName(); }
  public BTypeSpec getTypeSpec() { return type.getTypeSpec(); }
  public String getDisplayName(Context cx) { return type.getDisplayName(cx); }
  public boolean isAbstract() { return type.isAbstract() || type.isInterface(); }
  public BObject getInstance() { return type.getInstance(); }
  public boolean is(TypeInfo t) { return type.is(t.type); }

  public BIcon getIcon(Context cx)
  {
    if (isAbstract()) return BIcon.std("object.png");
    return getInstance().getIcon();
  }

  /** The types this type is an agent (or mix-in) on, from its module's type list. */
  public TypeInfo[] getAgentOn()
  {
    List<TypeInfo> list = new ArrayList<>();
    for (String spec : Registry.INSTANCE.agentOn(type)) list.add(new TypeInfo(BTypeSpec.make(spec).getResolvedType()));
    return list.toArray(new TypeInfo[0]);
  }

  public String toString() { return type.toString(); }

  private final Type type;
}
