// Stand-in for the Niagara framework's SolutionParameters: how a scenario is solved: which solvers may meet a dependency, latest versions only.
package com.tridium.install;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public class SolutionParameters
{
  public SolutionParameters(DaemonSessionTaskListener listener, boolean latestOnly, String... solvers)
  {
    this.listener = listener;
    this.latestOnly = latestOnly;
    this.solvers = solvers == null ? new String[0] : solvers.clone();
  }
  public SolutionParameters newCopy() { return new SolutionParameters(listener, latestOnly, solvers); }
  public final DaemonSessionTaskListener listener;
  public boolean latestOnly;
  public String[] solvers;
}
