// Stand-in for the Niagara framework's Registry: the module's type list (src/main/resources/module-include.xml) with each
// type's class and the types its agents are on.
package javax.baja.registry;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Registry
{
  public static final Registry INSTANCE = new Registry();

  private Registry()
  {
    try
    {
      Enumeration<URL> urls = Registry.class.getClassLoader().getResources("module-include.xml");
      while (urls.hasMoreElements())
      {
        try (InputStream in = urls.nextElement().openStream())
        {
          Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
          String module = root.getAttribute("name");
          NodeList types = root.getElementsByTagName("type");
          for (int i = 0; i < types.getLength(); i++)
          {
            Element t = (Element)types.item(i);
            String spec = module + ":" + t.getAttribute("name");
            classes.put(t.getAttribute("name"), t.getAttribute("class"));
            List<String> on = new ArrayList<>();
            NodeList ons = t.getElementsByTagName("on");
            for (int j = 0; j < ons.getLength(); j++) on.add(((Element)ons.item(j)).getAttribute("type"));
            agents.put(spec, on);
          }
        }
      }
    }
    catch (Exception e)
    {
      throw new IllegalStateException("cannot read module-include.xml", e);
    }
  }

  /** A module by name: the modules whose types the registry knows (their dependencies are not listed here). */
  public ModuleInfo getModule(String name)
  {
    try { Sys.getType(name + ":Object"); }
    catch (javax.baja.sys.ModuleNotFoundException e) { return null; }
    catch (RuntimeException e) { /* the module exists */ }
    return new ModuleInfo(name, new DependencyInfo[0]);
  }

  /** The class of a provisioningNiagara type, by type name. */
  public String getClassName(String typeName) { return classes.get(typeName); }

  List<String> agentOn(Type type)
  {
    List<String> on = agents.get(type.toString());
    return on == null ? Collections.<String>emptyList() : on;
  }

  public javax.baja.agent.AgentList getAgents(Type type)
  {
    List<TypeInfo> list = new ArrayList<>();
    for (Map.Entry<String, List<String>> e : agents.entrySet())
      for (String on : e.getValue())
      {
        Type t;
        try { t = Sys.getType(on); }
        catch (RuntimeException ex) { continue; }
        if (type.is(t)) { list.add(new TypeInfo(Sys.getType(e.getKey()))); break; }
      }
    if (type.is(javax.baja.sys.BComponent.TYPE)) list.add(new TypeInfo(Sys.getType("workbench:WbPropertySheet")));
    return new javax.baja.agent.AgentList(list);
  }

  /** The concrete types of the type list that are the given type. */
  public TypeInfo[] getConcreteTypes(TypeInfo base)
  {
    List<TypeInfo> list = new ArrayList<>();
    for (String name : classes.keySet())
    {
      TypeInfo t = new TypeInfo(Sys.getType("provisioningNiagara:" + name));
      if (!t.isAbstract() && t.is(base)) list.add(t);
    }
    return list.toArray(new TypeInfo[0]);
  }

  /** The type of the files with the given extension. */
  public TypeInfo getFileTypeForExtension(String ext)
  {
    String spec = ext == null ? "" : FILE_TYPES.getOrDefault(ext.toLowerCase(), "");
    return new TypeInfo(Sys.getType(spec.isEmpty() ? "baja:DataFile" : spec));
  }

  private static final Map<String, String> FILE_TYPES = new LinkedHashMap<>();
  static
  {
    FILE_TYPES.put("license", "file:LicenseFile");
    FILE_TYPES.put("bog", "file:BogFile");
    FILE_TYPES.put("lar", "platform:LicenseArchiveFile");
    FILE_TYPES.put("ntpl", "template:NtplFile"); // as a station has it: the deployable template file is Workbench's
  }

  private final Map<String, String> classes = new LinkedHashMap<>();
  private final Map<String, List<String>> agents = new LinkedHashMap<>();
}
