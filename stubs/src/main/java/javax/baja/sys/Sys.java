// Stand-in for the Niagara framework's Sys: the type registry, the running station's services and the host's paths.
package javax.baja.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.license.LicenseManager;
import javax.baja.registry.Registry;

public final class Sys
{
  private Sys() {}

  /** The Java packages of each stand-in module (the project's own types come from its type list). */
  static final Map<String, String[]> MODULE_PACKAGES = new LinkedHashMap<>();
  static
  {
    MODULE_PACKAGES.put("provisioningNiagara", new String[] {});
    MODULE_PACKAGES.put("baja", new String[] { "javax.baja.sys", "javax.baja.naming", "javax.baja.status", "javax.baja.util",
      "javax.baja.security", "javax.baja.space", "javax.baja.file", "javax.baja.units", "javax.baja.job", "javax.baja.license",
      "javax.baja.platform", "javax.baja.platform.install", "javax.baja.io", "javax.baja.nav", "javax.baja.agent",
      "javax.baja.collection", "javax.baja.data", "javax.baja.log", "javax.baja.registry", "javax.baja.xml",
      "javax.baja.security.crypto", "javax.baja.net", "com.tridium.sys", "com.tridium.data" });
    MODULE_PACKAGES.put("batchJob", new String[] { "javax.baja.batchJob", "javax.baja.batchJob.driver", "com.tridium.batchJob" });
    MODULE_PACKAGES.put("driver", new String[] { "javax.baja.driver", "javax.baja.driver.ping", "javax.baja.driver.util" });
    MODULE_PACKAGES.put("niagaraDriver", new String[] { "com.tridium.nd" });
    MODULE_PACKAGES.put("alarm", new String[] { "javax.baja.alarm" });
    MODULE_PACKAGES.put("fox", new String[] { "com.tridium.fox.sys", "com.tridium.fox.session", "com.tridium.fox.message", "javax.baja.fox" });
    MODULE_PACKAGES.put("platDaemon", new String[] { "com.tridium.platform.daemon", "com.tridium.platform.daemon.message",
      "com.tridium.platform.daemon.task", "com.tridium.platform.daemon.file" });
    MODULE_PACKAGES.put("platform", new String[] { "com.tridium.platform", "com.tridium.platform.fox", "com.tridium.platform.license" });
    MODULE_PACKAGES.put("platCrypto", new String[] { "com.tridium.platcrypto.core", "com.tridium.platcrypto.daemon",
      "com.tridium.platcrypto.daemon.wb", "com.tridium.platcrypto.fox" });
    MODULE_PACKAGES.put("crypto", new String[] { "com.tridium.crypto.core.cert", "com.tridium.crypto.core.io" });
    MODULE_PACKAGES.put("install", new String[] { "com.tridium.install", "com.tridium.install.installable", "com.tridium.install.part" });
    MODULE_PACKAGES.put("license", new String[] { "com.tridium.sys.license.dom" });
    MODULE_PACKAGES.put("file", new String[] { "com.tridium.file.types.text", "com.tridium.file.types.bog" });
    MODULE_PACKAGES.put("program", new String[] { "com.tridium.program" });
    MODULE_PACKAGES.put("template", new String[] { "com.tridium.template", "com.tridium.template.file", "com.tridium.template.ui",
      "com.tridium.template.ui.file" });
    MODULE_PACKAGES.put("backup", new String[] { "com.tridium.backup", "javax.baja.backup" });
    MODULE_PACKAGES.put("web", new String[] { "javax.baja.web" });
    MODULE_PACKAGES.put("authn", new String[] { "com.tridium.authn" });
    MODULE_PACKAGES.put("retention", new String[] { "javax.baja.retention" });
    MODULE_PACKAGES.put("provisioning", new String[] { "com.tridium.provisioning" });
    MODULE_PACKAGES.put("workbench", new String[] { "com.tridium.workbench.propsheet" });
  }

  /**
   * Takes the module from the class's package, where the longest matching listed package wins and
   * otherwise the third dotted segment is used, whereas Niagara's real Sys takes a type's module
   * from the module that declares it.
   */
  static String moduleOf(Class<?> cls)
  {
    String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName();
    if (pkg.contains("provisioningNiagara")) return "provisioningNiagara";
    String best = null;
    int bestLen = -1;
    for (Map.Entry<String, String[]> e : MODULE_PACKAGES.entrySet())
      for (String p : e.getValue())
        if ((pkg.equals(p) || pkg.startsWith(p + ".")) && p.length() > bestLen) { best = e.getKey(); bestLen = p.length(); }
    if (best != null) return best;
    String[] parts = pkg.split("\\.");
    return parts.length > 2 ? parts[2] : pkg;
  }

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  public static Type loadType(Class<?> cls)
  {
    Type t = types.get(cls);
    if (t != null) return t;
    synchronized (types)
    {
      t = types.get(cls);
      if (t == null)
      {
        t = new Type(cls, moduleOf(cls));
        types.put(cls, t);
        byName.putIfAbsent(t.toString(), t);
      }
      return t;
    }
  }

  public static Type getType(String spec)
  {
    Type t = byName.get(spec);
    if (t != null) return t;
    int colon = spec.indexOf(':');
    if (colon < 0) throw new TypeNotFoundException(spec);
    String module = spec.substring(0, colon), name = spec.substring(colon + 1);
    if (module.equals("provisioningNiagara"))
    {
      String cls = getRegistry().getClassName(name);
      if (cls != null) return loadClassType(cls, spec);
      throw new TypeNotFoundException(spec);
    }
    // Unlike Niagara's Sys, which looks a spec up among the types its installed modules declare,
    // this stub guesses class names in the module's listed packages, trying the B-prefixed name
    // first, and throws ModuleNotFoundException for a module it does not list.
    String[] pkgs = MODULE_PACKAGES.get(module);
    if (pkgs == null) throw new ModuleNotFoundException(module);
    for (String p : pkgs)
    {
      for (String cn : new String[] { p + ".B" + name, p + "." + name })
      {
        try { return loadClassType(cn, spec); }
        catch (TypeNotFoundException ignore) {}
      }
    }
    throw new TypeNotFoundException(spec);
  }

  private static Type loadClassType(String className, String spec)
  {
    try
    {
      Class<?> c = Class.forName(className, true, Sys.class.getClassLoader());
      if (!BObject.class.isAssignableFrom(c) && !c.isInterface()) throw new TypeNotFoundException(spec);
      return loadType(c);
    }
    catch (ClassNotFoundException | NoClassDefFoundError e)
    {
      throw new TypeNotFoundException(spec);
    }
  }

  public static Registry getRegistry() { return Registry.INSTANCE; }

////////////////////////////////////////////////////////////////
// Station and services
////////////////////////////////////////////////////////////////

  /** Stand-in hook: the start (or a test) names the station this VM runs. */
  public static void setStation(BStation s) { station = s; }

  public static BStation getStation()
  {
    BStation s = threadStation.get();
    return s != null ? s : station;
  }

  /** Stand-in hook: while c runs on this thread, this VM's station is the given one (an in-process remote station). */
  public static <T> T withStation(BStation s, java.util.concurrent.Callable<T> c) throws Exception
  {
    BStation old = threadStation.get();
    File oldHome = threadHome.get();
    threadStation.set(s);
    threadHome.remove();
    try { return c.call(); }
    finally { threadStation.set(old); threadHome.set(oldHome); }
  }

  /**
   * Stand-in hook: while c runs on this thread, it is a Workbench installed at home (its Niagara home, with its user home
   * "userHome" in it), apart from the installation of this VM's station; station work served on the thread is not.
   */
  public static <T> T withInstallation(File home, java.util.concurrent.Callable<T> c) throws Exception
  {
    File old = threadHome.get();
    threadHome.set(home);
    try { return c.call(); }
    finally { threadHome.set(old); }
  }

  public static BComponent getService(Type type)
  {
    BStation s = getStation();
    if (s == null) throw new ServiceNotFoundException(String.valueOf(type));
    return s.getService(type);
  }

  public static BComponent[] getServices(Type type)
  {
    BStation s = getStation();
    return s == null ? new BComponent[0] : s.getServices(type);
  }

  public static LicenseManager getLicenseManager() { return LicenseManager.INSTANCE; }

////////////////////////////////////////////////////////////////
// Host
////////////////////////////////////////////////////////////////

  public static String getHostId() { return com.tridium.sys.Nre.getHostId(); }

  public static File getBajaHome() { File home = threadHome.get() != null ? threadHome.get() : dir("niagara.home", "target/niagara"); new File(home, "bin").mkdirs(); return home; }

  public static File getNiagaraHome() { return getBajaHome(); }

  public static File getNiagaraUserHome()
  {
    if (threadHome.get() == null) return dir("niagara.user.home", "target/niagara/userHome");
    File f = new File(threadHome.get(), "userHome");
    f.mkdirs();
    return f;
  }

  public static File getStationHome()
  {
    BStation s = getStation();
    if (s != null) return s.getStationHome();
    File f = new File(getNiagaraUserHome(), "stations/station");
    f.mkdirs();
    return f;
  }

  private static File dir(String prop, String def)
  {
    File f = new File(System.getProperty(prop, def));
    f.mkdirs();
    return f;
  }

  private static final Map<Class<?>, Type> types = new ConcurrentHashMap<>();
  private static final Map<String, Type> byName = new ConcurrentHashMap<>();
  private static volatile BStation station;
  private static final ThreadLocal<BStation> threadStation = new ThreadLocal<>();
  private static final ThreadLocal<File> threadHome = new ThreadLocal<>();
}
