/*
 * Software job step that makes sure the install scenario carries a suitable config distribution
 * before the general out-of-date upgrade. It scans the queued installables for a config dist and
 * for a license naming the target host, and falls back to the station's own license version. When
 * no config dist is queued, it searches the registry for one whose NRE dependency lies between the
 * next minor release after the station's version and the target's NRE. It adds the first such dist
 * that solves cleanly. The result then passes through InstallScenario.upgradeOutOfDate.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.BEnvLicenseSummary;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.license.BLicenseInstallable;
import com.tridium.provisioningNiagara.license.BLicenseStationExt;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BIcon;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

public class BUpgradeOutOfDateStep 
  extends BAbstractSoftwareStep
{
  public Type getType() { return TYPE; }

  public InstallScenario updateInstallScenario(BDeviceStepDetails details, DaemonSessionTaskListener listener,
                                               InstallScenario s, NiagaraNetworkJobOp networkOp)
    throws Exception
  {
    final String configDistName = s.getTargetPlatform().getConfigDistFileName();

    boolean found = false;
    Version stationVersion = null;
    BInstallable[] toInstall = s.getToInstall();

    // A single pass sets found when any queued file name matches the target's config dist name,
    // and takes a version from license installables.
    for (int i = 0; i < toInstall.length; ++i)
    {
      if (!found && BPart.matchesName(toInstall[i].getInstallableFileName(), configDistName))
        found = true;
      if (toInstall[i] instanceof BLicenseInstallable)
      {
        BEnvLicenseSummary[] summaries = ((BLicenseInstallable) toInstall[i]).getLicenseSummaries();

        for (int j = 0; j < summaries.length; ++j)
        {
          // A summary applies if its host id is the wildcard * or the target's host id. The first
          // applicable summary of each license wins, and a later license installable with an
          // applicable summary overwrites an earlier one's version.
          if (summaries[j].getHostId().equals("*") || summaries[j].getHostId().equals(s.getTargetPlatform().getHostId()))
          {
            stationVersion = summaries[j].getTridiumVersion();
            break;
          }
        }
      }
    }

    // No config dist found in scenario -> attempt to search for one
    if (!found)
    {
      if (stationVersion == null)
      {
        // Without a version from a queued license, it comes from the station's license extension;
        // the cast assumes the device carries a BLicenseStationExt mix-in.
        stationVersion = ((BLicenseStationExt) details.getDevice().getMixIn(BLicenseStationExt.TYPE))
          .makeLicenseSummary().getTridiumVersion();
        if (stationVersion != null)
          details.message("provisioningNiagara", "UpgradeOutOfDateStep.currentVersion", new String[] {stationVersion.toString()});
      }

      if (stationVersion != null)
      {
        Version nreVersion = s.getTargetPlatform().getNrePart().getVersion().getVendorVersion();
        // Only major and minor are kept and minor is bumped, so a station at 3.8 gives a lower
        // bound of 3.9.
        Version minVersion = new Version(stationVersion.major() + "." + (stationVersion.minor() + 1));

        details.message("provisioningNiagara", "UpgradeOutOfDateStep.configDist.search", new String[] {
          nreVersion.toString(), minVersion.toString()});

        // Search the registered installables for a config dist that can be installed with this NRE.
        int toInstallCount = 0;
        BDistribution installDist = null;

        // Candidates are registry distributions matching the config dist name, and cancellation is
        // checked before each one is examined.
        for (Cursor dists = LocalInstallableRegistry.getInstance().getInstallables(true,
          null, configDistName); dists.next();)
        {
          checkCanceled(details.getDevice());

          BDistribution currentDist = (BDistribution) dists.get();
          if (!acceptDistribution(minVersion, nreVersion, currentDist)) continue;

          // Each candidate is solved alone against the target platform; the first that can commit
          // is taken and the rest are skipped.
          InstallScenario testScenario = InstallScenario.solve(s.getTargetPlatform(), listener, null,
            null, new BInstallable[] { currentDist }, LocalInstallableRegistry.getInstance());

          if (testScenario.canCommit())
          {
            installDist = currentDist;
            toInstallCount = testScenario.getToInstall().length;
            break;
          }
        }

        // The chosen dist is added only if its solved scenario installs more than the dist itself
        // or the dist has file updates for the target, so a dist that changes nothing is not
        // queued.
        if (installDist != null && (toInstallCount > 1 || installDist.hasFileUpdates(s.getTargetPlatform(),
          null, (ICancelHint) this, listener)))
        {
          details.message("provisioningNiagara", "UpgradeOutOfDateStep.configDist.found", new String[] {installDist.toString()});
          s = s.solve(listener, null, null, new BInstallable[] { installDist },
            LocalInstallableRegistry.getInstance());
        }
        else
          details.message("provisioningNiagara", "UpgradeOutOfDateStep.configDist.notFound");
      }
    }

    // This runs whether or not a config dist was searched for or added.
    return InstallScenario.upgradeOutOfDate(s, LocalInstallableRegistry.getInstance());
  }

  /**
   * Returns true if the first NRE dependency of configDist has a vendor version
   * strictly between minVersion and maxVersion.
   *
   * @param minVersion Lower (exclusive) bound for the NRE dependency version.
   * @param maxVersion Upper (exclusive) bound for the NRE dependency version.
   * @param configDist configDist to test
   *
   * @return <code>true</code> if minVersion < nreVersion < maxVersion.
   */
  private boolean acceptDistribution(Version minVersion, Version maxVersion, BInstallable configDist)
  {
    BDependency[] deps = configDist.getAllDependencies();

    // Only the first NRE dependency is checked.
    for (int i = 0; i < deps.length; i++)
    {
      if (deps[i].getPartType() != BNrePart.TYPE) continue;
      // With minVersion 3.9 and an NRE vendor version of 4.1, a dependency on 4.0 passes, while
      // 3.9 and 4.1 both fail because the bounds are exclusive.
      if (deps[i].getVersion().getVendorVersion().compareTo(minVersion) > 0 &&
          deps[i].getVersion().getVendorVersion().compareTo(maxVersion) < 0) return true;
      return false;
    }

    // No NRE part detected.
    return false;
  }

  public static final Type TYPE = Sys.loadType(BUpgradeOutOfDateStep.class);
  private final static BIcon icon = BIcon.std("backup.png");
  public BIcon getIcon() { return icon; }
}
