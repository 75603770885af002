// Stand-in for the Niagara framework's DependencyInfo: a module's dependency on another module.
package javax.baja.registry;

public class DependencyInfo
{
  public DependencyInfo(String name) { this.name = name; }
  public String getModuleName() { return name; }
  private final String name;
}
