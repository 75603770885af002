// Stand-in for the Niagara framework's ModuleInfo: a module known to the registry: its name and dependencies.
package javax.baja.registry;

public class ModuleInfo
{
  public ModuleInfo(String name, DependencyInfo[] deps) { this.name = name; this.deps = deps; }
  public String getModuleName() { return name; }
  public DependencyInfo[] getDependencies() { return deps.clone(); }
  private final String name;
  private final DependencyInfo[] deps;
}
