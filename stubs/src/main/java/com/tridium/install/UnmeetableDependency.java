// Stand-in for the Niagara framework's UnmeetableDependency: a dependency a solved install scenario cannot meet, and why.
package com.tridium.install;

import javax.baja.sys.Context;

public class UnmeetableDependency
{
  public UnmeetableDependency(BDependency dependency, String requiredBy, String reason, boolean isUnsolvable)
  {
    this.dependency = dependency;
    this.requiredBy = requiredBy;
    this.reason = reason;
    this.isUnsolvable = isUnsolvable;
  }

  /** "baja 4.10 (minimum) needed by control: not in the software registry" */
  public String toString(Context cx)
  {
    return dependency.toString(cx) + (requiredBy == null ? "" : " needed by " + requiredBy) + ": " + reason;
  }

  public String toString() { return toString(null); }

  public final BDependency dependency;
  /** The part or installable that needs it; null when it was asked for directly. */
  public final String requiredBy;
  public final String reason;
  /** True when nothing in the registry can meet it. */
  public final boolean isUnsolvable;
}
