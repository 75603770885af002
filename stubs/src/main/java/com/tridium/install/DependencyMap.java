// Stand-in for the Niagara framework's DependencyMap: which parts depend on which: the dependencies each part has, by the part they name.
package com.tridium.install;

import com.tridium.install.part.BPart;
import java.util.Map;
import java.util.TreeMap;

public class DependencyMap
{
  public void addDependency(PartSpec from, BDependency dep)
  {
    deps.computeIfAbsent(dep.getPartSpec(), k -> new TreeMap<>()).put(from, dep);
  }
  /** The parts that depend on the given part, with the dependency each has on it. */
  public Map<PartSpec, BDependency> getDependenciesOn(BPart part)
  {
    Map<PartSpec, BDependency> m = deps.get(part.getPartSpec());
    return m == null ? new TreeMap<>() : m;
  }
  private final Map<PartSpec, Map<PartSpec, BDependency>> deps = new TreeMap<>();
}
