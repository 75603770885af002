// Stand-in for the Niagara framework's Type: a Baja type ("module:Name") over its Java class, with its frozen slots.
package javax.baja.sys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

public final class Type
{
  Type(Class<?> cls, String module)
  {
    this.cls = cls;
    this.module = module;
    String n = cls.getSimpleName();
    // Derives the type name by dropping a leading B that is followed by a capital, so BString
    // gives String, whereas the real Type takes its name from the module's type declarations.
    this.name = n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1)) ? n.substring(1) : n;
  }

  public String getTypeName() { return name; }
  public String getModuleName() { return module; }
  public BModule getModule() { return new BModule(module); }
  public Class<?> getTypeClass() { return cls; }
  public BTypeSpec getTypeSpec() { return BTypeSpec.make(module, name); }
  public TypeInfo getTypeInfo() { return new TypeInfo(this); }
  public boolean isAbstract() { return Modifier.isAbstract(cls.getModifiers()); }
  public boolean isInterface() { return cls.isInterface(); }
  public boolean is(Type t) { return t != null && t.cls.isAssignableFrom(cls); }

  public String getDisplayName(Context cx)
  {
    return Lexicon.make(module).getText(name + ".displayName", javax.baja.util.TextUtil.toFriendly(name));
  }

  public BObject getInstance()
  {
    try
    {
      for (Field f : cls.getFields())
        if (f.getName().equals("INSTANCE") && Modifier.isStatic(f.getModifiers())) return (BObject)f.get(null);
      if (BSimple.class.isAssignableFrom(cls))
        return (BObject)cls.getField("DEFAULT").get(null);
      Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("cannot make an instance of " + this, e);
    }
  }

  /** The frozen slots of the type, from the root class down, in declaration order. */
  public synchronized List<Slot> getSlots()
  {
    if (slots != null) return slots;
    Map<String, Slot> map = new LinkedHashMap<>();
    if (cls.getSuperclass() != null && BObject.class.isAssignableFrom(cls.getSuperclass()))
      for (Slot s : Sys.loadType(cls.getSuperclass()).getSlots()) map.put(s.getName(), s);
    for (Field f : cls.getDeclaredFields())
    {
      if (!Slot.class.isAssignableFrom(f.getType()) || !Modifier.isStatic(f.getModifiers())) continue;
      try
      {
        f.setAccessible(true);
        Slot s = (Slot)f.get(null);
        if (s == null) continue;
        if (s.name == null) { s.name = f.getName(); s.declaringType = this; }
        map.put(s.getName(), s);
      }
      catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    return slots = new ArrayList<>(map.values());
  }

  public String toString() { return module + ":" + name; }

  private final Class<?> cls;
  private final String module;
  private final String name;
  private List<Slot> slots;
}
