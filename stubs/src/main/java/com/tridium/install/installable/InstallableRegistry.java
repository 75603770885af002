// Stand-in for the Niagara framework's InstallableRegistry: where a scenario finds the installables that meet dependencies.
package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public interface InstallableRegistry
{
  /** The newest installable that meets the dependency, or null. */
  BInstallable findInstallable(BDependency d, DaemonSessionTaskListener monitor) throws Exception;

  /** Every installable that meets the dependency, newest first. */
  BInstallable[] findInstallables(BDependency d, DaemonSessionTaskListener monitor) throws Exception;

  /** Every installable (only the newest version of each when latestOnly). */
  ClosableCursor<BInstallable> getInstallables(boolean latestOnly, DaemonSessionTaskListener monitor) throws Exception;

  ClosableCursor<BInstallable> getInstallables(BDependency dependency, DaemonSessionTaskListener monitor) throws Exception;
}
