// Stand-in for the Niagara framework's BTypeSpec: names a type as "module:Name".
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec extends BSimple
{
  public static final BTypeSpec NULL = new BTypeSpec("null");
  public static final BTypeSpec DEFAULT = NULL;

  public static BTypeSpec make(String spec) { return new BTypeSpec(spec); }
  public static BTypeSpec make(String module, String name) { return new BTypeSpec(module + ":" + name); }
  public static BTypeSpec make(Type type) { return new BTypeSpec(type.toString()); }

  private BTypeSpec(String spec) { this.spec = spec; }

  public boolean isNull() { return spec.isEmpty() || spec.equals("null"); }
  public String getModuleName() { return spec.substring(0, spec.indexOf(':')); }
  public String getTypeName() { return spec.substring(spec.indexOf(':') + 1); }
  public Type getResolvedType() { return Sys.getType(spec); }
  public javax.baja.registry.TypeInfo getTypeInfo() { return getResolvedType().getTypeInfo(); }
  public BObject getInstance() { return getResolvedType().getInstance(); }

  public String toString() { return spec; }
  public String encodeToString() { return spec; }
  public BObject decodeFromString(String s) { return make(s); }
  public boolean equals(Object o) { return o instanceof BTypeSpec && ((BTypeSpec)o).spec.equals(spec); }
  public int hashCode() { return spec.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  private final String spec;
}
