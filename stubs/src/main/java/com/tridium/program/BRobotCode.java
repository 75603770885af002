// Stand-in for the Niagara framework's BRobotCode: a compiled robot, its class file and inner class files (class name ->
// bytes) and the modules it depends on.
package com.tridium.program;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.ArrayList;
import java.util.List;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRobotCode
  extends BComponent
{
  public static final Property className = newProperty(0, "", null);
  public String getClassName() { return getString(className); }
  public void setClassName(String v) { setString(className, v, null); }

  public static final Property classFile = newProperty(0, BBlob.DEFAULT, null);
  public void setClassFile(BBlob v) { set(classFile, v, null); }

  /** Module names, separated by ';'. */
  public static final Property dependencies = newProperty(0, "", null);
  public void setDependencies(String v) { setString(dependencies, v, null); }

  /** Inner classes are kept as dynamic blob slots named by their escaped class names. */
  public void addInnerClassFile(String name, BBlob bytes) { add(SlotPath.escape(name), bytes); }

  public void clearInnerClassFiles()
  {
    for (Property p : getDynamicPropertiesArray())
      if (get(p) instanceof BBlob) remove(p);
  }

  /** The modules named in the dependencies. */
  public String[] parseDependencies()
  {
    List<String> list = new ArrayList<>();
    StringTokenizer st = new StringTokenizer(getString(dependencies), ";");
    while (st.hasMoreTokens())
    {
      String m = st.nextToken().trim();
      if (m.length() > 0 && !list.contains(m)) list.add(m);
    }
    return list.toArray(new String[0]);
  }

  /** Class name -> bytes of the robot class and its inner classes. */
  Map<String, byte[]> classes()
  {
    Map<String, byte[]> map = new LinkedHashMap<>();
    if (getClassName().length() > 0) map.put(getClassName(), ((BBlob)get(classFile)).copyBytes());
    for (Property p : getDynamicPropertiesArray())
      if (get(p) instanceof BBlob) map.put(SlotPath.unescape(p.getName()), ((BBlob)get(p)).copyBytes());
    return map;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotCode.class);
}
