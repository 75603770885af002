/*
 * Picks the newest configuration distribution the device's license permits, merges it into the
 * install scenario, and then passes the scenario to InstallScenario.upgradeOutOfDate.
 * updateInstallScenario first checks whether a config dist or a license is already queued. If no
 * license is queued, it takes the version from the device's current license. It then walks
 * registry candidates through acceptDistribution and acceptInstallable, which gate each one on a
 * core version cap, the maintenance (SMA) expiration and unreleased-software access. The first
 * candidate that passes and whose trial scenario can commit is merged in. The cap is cached in an
 * instance field on first use, so every later check by the same step object reuses it.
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
import com.tridium.provisioningNiagara.license.BLicenseStatus;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorLicense;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.sys.BIcon;
import javax.baja.sys.Cursor;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

public class BUpgradeOutOfDateStep
  extends BAbstractSoftwareStep
{

////////////////////////////////////////////////////////////////
// InstallScenario commit
////////////////////////////////////////////////////////////////

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details,
                                               DaemonSessionTaskListener listener,
                                               InstallScenario scenario,
                                               NiagaraNetworkJobOp op)
    throws Exception
  {
    // first search through current install state to see if we are installing a config-dist
    boolean scenarioHasConfigDist = false;
    // The config dist file name is matched against every queued installable here and reused later
    // to query the registry for candidates, so both searches look for the same file.
    String configDistName = scenario.getTargetPlatform().getConfigDistFileName();
    Version licenseVersion = null;
    for (BInstallable installable : scenario.getToInstall())
    {
      // Once any queued installable matches, the whole config-dist search is skipped, since the
      // scenario already carries one.
      if (!scenarioHasConfigDist && BPart.matchesName(installable.getInstallableFileName(), configDistName))
        scenarioHasConfigDist = true;
      if (installable instanceof BLicenseInstallable)
      {
        // Only the first summary whose host id is the wildcard "*" or equals the target's host id
        // is used. The break leaves just this inner loop, so a later license installable with a
        // matching summary overwrites the version taken from an earlier one.
        for (BEnvLicenseSummary summary : ((BLicenseInstallable) installable).getLicenseSummaries())
        {
          if (summary.getHostId().equals("*") || summary.getHostId().equals(scenario.getTargetPlatform().getHostId()))
          {
            licenseVersion = summary.getTridiumVersion();
            break;
          }
        }
      }
    }

    // only do work if scenarioHasConfigDist is false
    if (!scenarioHasConfigDist)
    {
      // if no new license first search current license
      if (licenseVersion == null)
      {
        // Without a queued license, the version comes from the device's current license extension.
        // A null version here means no config dist is sought, and only the out-of-date upgrade at
        // the end runs.
        BLicenseStationExt licenseExt = (BLicenseStationExt) details.getDevice().getMixIn(BLicenseStationExt.TYPE);
        licenseVersion = licenseExt.makeLicenseSummary().getTridiumVersion();
        if (licenseVersion != null)
          details.message("provisioningNiagara", "UpgradeOutOfDateStep.currentVersion", new String[] { licenseVersion.toString() });
      }

      // if we have a licenseVersion search for new config-dist
      if (licenseVersion != null)
      {
        // search for new dists
        BDistribution configDist = null;
        // Holds the size of the trial scenario's install list for the chosen candidate; a size of
        // 1 or less means the dist pulled in nothing beyond itself.
        int configInstallSize = 0;
        IterableCursor installables = LocalInstallableRegistry.getInstance().getInstallables(true, null, configDistName);

        BLicenseStationExt licenseExt = (BLicenseStationExt) details.getDevice().getMixIn(BLicenseStationExt.TYPE);
        // The summary is rebuilt only when the extension reports it out of date, so the host and
        // brand ids used for the license lookup below reflect the current license.
        if (licenseExt.getLicenseStatus() != BLicenseStatus.upToDate)
          licenseExt.makeLicenseSummary();
        BEnvLicenseSummary licenseSummary = licenseExt.getLicenseSummary();
        // The lookup runs inside a privileged block so the license database read is checked
        // against this code's own permissions rather than its callers'. The resulting array feeds
        // every acceptInstallable call in the loop.
        VendorLicense[] licenses = AccessController.doPrivileged((PrivilegedExceptionAction<VendorLicense[]>) () -> {
          return LicenseDatabase.LOCAL_INSTANCE.getLicenses(licenseSummary.getHostId(), licenseSummary.getBrandId());
        });
        // Candidates are tried in the cursor's order and the first acceptable one that commits
        // wins, so later candidates are never considered once one is chosen.
        while (((Cursor) installables).next())
        {
          // Checked once per candidate because each one may trigger a full scenario solve, letting
          // a cancelled job stop between candidates.
          checkCanceled(details.getDevice());
          BDistribution configCand = (BDistribution) ((Cursor) installables).get();
          if (acceptDistribution(configCand, details, scenario, licenses, licenseVersion))
          {
            // Solving the candidate alone against the target platform tests whether its
            // dependencies can be satisfied from the local registry before it touches the real
            // scenario.
            InstallScenario s = InstallScenario.solve(scenario.getTargetPlatform(), listener, null, null, new BInstallable[] { configCand }, null, LocalInstallableRegistry.getInstance());
            if (s.canCommit())
            {
              configDist = configCand;
              configInstallSize = s.getToInstall().length;
              break;
            }
          }
        }

        // only install the config dist if is newer (more dependencies) or it has files to apply
        if (configDist == null || (configInstallSize <= 1 && !configDist.hasFileUpdates(scenario.getTargetPlatform(), null, details, listener)))
        {
          // Reached when no candidate qualified, or when the chosen dist solved to itself alone
          // and hasFileUpdates reports nothing to apply, so installing it would add nothing.
          details.message("provisioningNiagara", "UpgradeOutOfDateStep.configDist.notFound");
        }
        else
        {
          details.message("provisioningNiagara", "UpgradeOutOfDateStep.configDist.found", new String[] { configDist.toString() });
          // The chosen dist is added by re-solving the existing scenario, not by replacing it with
          // the trial scenario s, so the trial only served as a feasibility test.
          scenario = scenario.solve(listener, null, null, new BInstallable[] { configDist }, LocalInstallableRegistry.getInstance());
        }
      }
    }
    // Applied on every path, including when a config dist was already queued or no license version
    // was found.
    return InstallScenario.upgradeOutOfDate(scenario, LocalInstallableRegistry.getInstance());
  }

  /**
   * Accepts a candidate only if it declares at least one NRE part dependency. The first such
   * dependency triggers a single acceptInstallable check whose answer is returned, while a
   * candidate with none is rejected without a message.
   */
  private boolean acceptDistribution(BInstallable candidate, BDeviceStepDetails details, InstallScenario scenario,
      VendorLicense[] licenses, Version licenseVersion)
  {
    for (BDependency configDep : candidate.getAllDependencies())
    {
      if (configDep.getPartType() == BNrePart.TYPE)
      {
        boolean isPartInstallable = acceptInstallable(candidate, scenario, licenses, licenseVersion);
        if (!isPartInstallable)
          details.message("provisioningNiagara", "UpgradeOutOfDateStep.smaLicenseCheckFailed", new String[] { candidate.getInstallableName() });
        return isPartInstallable;
      }
    }
    return false;
  }

  /**
   * Returns true for anything that is neither a core part nor the target's config dist. Any
   * exception during the checks is logged and counts as a rejection.
   */
  private boolean acceptInstallable(BInstallable installable, InstallScenario scenario,
      VendorLicense[] licenses, Version licenseVersion)
  {
    // The system property is read in a privileged block; when it is true, every license, SMA and
    // version check below is bypassed.
    boolean ignoreLicenseVersionCheck = AccessController.doPrivileged(
      (PrivilegedAction<Boolean>) () -> Boolean.getBoolean(IGNORE_LICENSE_VERSION_PROPERTY));
    if (ignoreLicenseVersionCheck)
      return true;

    try
    {
      // Example: a license version of 4.10 yields a cap of 4.11, and any vendor version that
      // Version orders at or above 4.11 is rejected further down.
      Version maxCoreVersion = getMaxCoreVersion(licenseVersion);
      log.log(Level.FINE, String.format("Max Core Version = %s", maxCoreVersion.toString()));

      // discard if we have installables with a vendor version beyond what the license allows
      if ((installable.getInstallableName().startsWith("nre-core")) || (installable.getInstallableName().equals("baja")))
      {
        // Tridium-vendor core parts are tested against each license's SMA. Parts from other
        // vendors pass when any license carries a maintenance expiration at all, whatever its
        // date.
        if (installable.getVersion().getVendor().equalsIgnoreCase("tridium"))
        {
          for (VendorLicense license : licenses)
          {
            // An unreleased installable is decided by the first license alone, since this returns
            // on the first iteration. A released one tries licenses in order until one's SMA
            // covers its release date.
            if (!installable.getReleaseDate().isPresent()) // If present == we have a release and can check it against the SMa, if not is this 'unreleased' and must use allowUnreleasedSoftware()
            {
              boolean allowUnreleasedSoftware = allowUnreleasedSoftware(installable, license);
              log.log(Level.FINER, String.format("allowUnreleasedSoftware() = %s, Installable = %s, License = %s",
                  Boolean.toString(allowUnreleasedSoftware), installable.getInstallableName(), license.toString()));
              return allowUnreleasedSoftware;
            }
            else
            if (allowInstallableUnderSMA(installable, license))
            {
              log.log(Level.FINER, String.format("Passed allowInstallableUnderSMA(), Installable = %s, License = %s", installable.getInstallableName(), license.toString()));
              return true;
            }
          }
        }
        else // 3 parties (NPSDK) don't check the SMA, but normally update nre-core.
        {
          for (VendorLicense license : licenses) // If present == Maintenance currently must be active, otherwise can't apply the 3rd party NPSDK update.
          {
            if (license.getMaintenanceExpiration().isPresent())
            {
              log.log(Level.FINER, String.format("3rd party (NPSDK) nre-core parts are allowed, Installable = %s, License = %s", installable.getInstallableName(), license.toString()));
              return true;
            }
          }
        }
        // Reached when no license approved the part, including when the license array is empty.
        // The cap alone then decides, so a part below it is still accepted at the end.
        if (installable.getVersion().getVendorVersion().compareTo(maxCoreVersion) >= 0)
        {
          for (VendorLicense license : licenses)
          {
            StringBuilder sb = new StringBuilder();
            sb.append(license.getHostId()).append('.');
            sb.append(license.getBrandId()).append('.');
            sb.append(license.getVendor());
            log.log(Level.FINE, "License '" + sb.toString() + "' specifies version '" + license.getVersion().toString() +
                "', installable '" + installable.getInstallableName() + "' requires '" + installable.getVersion().getVendorVersion() + "'");
          }
          // Every license is logged before rejecting, so the log shows each license's version next
          // to the version the part requires.
          return false;
        }
      }

      // discard if we have a config dist which depends on core beyond what the license allows
      else if (installable instanceof BDistribution &&
          BPart.matchesName(installable.getInstallableFileName(), scenario.getTargetPlatform().getConfigDistFileName()))
      {
        // Only the first NRE part dependency is examined. The break after its checks leaves the
        // loop, so later NRE dependencies are never compared with the cap.
        for (BDependency configDep : installable.getAllDependencies())
        {
          if (configDep.getPartType() == BNrePart.TYPE)
          {
            if (installable.getVersion().getVendor().equalsIgnoreCase("tridium"))
            {
              for (VendorLicense license : licenses)
              {
                if (!installable.getReleaseDate().isPresent())// If present == we have a release and can check it against the SMa, if not is this 'unreleased' and must use allowUnreleasedSoftware()
                {
                  boolean allowUnreleasedSoftware = allowUnreleasedSoftware(installable, license);
                  log.log(Level.FINER, String.format("allowUnreleasedSoftware() = %s, Installable = %s, License = %s",
                      Boolean.toString(allowUnreleasedSoftware), installable.getInstallableName(), license.toString()));
                  return allowUnreleasedSoftware;
                }
                else if (allowInstallableUnderSMA(installable, license))
                {
                  log.log(Level.FINER, String.format("Passed allowInstallableUnderSMA(), Installable = %s, License = %s", installable.getInstallableName(), license.toString()));
                  return true;
                }
              }
            }
            else // 3 parties don't check the SMA, but normally update nre-core.
            {
              for (VendorLicense license : licenses) // If present == Maintenance currently must be active, otherwise can't apply the 3rd party NPSDK update.
              {
                if (license.getMaintenanceExpiration().isPresent())
                {
                  log.log(Level.FINER, String.format("3rd party (NPSDK) nre-core parts are allowed, Installable = %s, License = %s", installable.getInstallableName(), license.toString()));
                  return true;
                }
              }
            }
            // Unlike the core-part branch, the cap is compared with the dependency's required core
            // version, not with the dist's own version.
            if (configDep.getVersion().getVendorVersion().compareTo(maxCoreVersion) >= 0)
            {
              for (VendorLicense license : licenses)
              {
                StringBuilder sb = new StringBuilder();
                sb.append(license.getHostId()).append('.');
                sb.append(license.getBrandId()).append('.');
                sb.append(license.getVendor());
                log.log(Level.FINE, "License '" + sb.toString() + "' specifies version '" + license.getVersion().toString() +
                    "', dependency '" + configDep.getPartName() + "' requires '" + configDep.getVersion().getVendorVersion() + "'");
              }
              return false;
            }
            break;
          }
        }
      }

      // Reached by installables outside both branches, and by core parts or config dists that no
      // license approved but that stay below the cap.
      log.log(Level.FINER, String.format("Unrestricted parts are allowed, Installable = %s", installable.getInstallableName()));
      return true;
    }
    catch (Exception e)
    {
      // The exception becomes a rejection so one failing candidate does not abort the search;
      // acceptDistribution then reports the SMA check as failed for it.
      log.log(Level.WARNING, lex.getText("UpgradeOutOfDateStep.installableCheckException", new String[] { installable.getInstallableName() }), e);
      return false;
    }
  }

  /**
   * The release date's get() runs whenever the license has a maintenance expiration, so callers
   * must only pass released installables, as acceptInstallable does. A release date equal to the
   * expiration still passes, since the comparison is <=.
   */
  private boolean allowInstallableUnderSMA(BInstallable installable, VendorLicense license)
  {
    if (license.getMaintenanceExpiration().isPresent() && installable.getReleaseDate().get().longValue() <= license.getMaintenanceExpiration().get().longValue())
    {
      log.log(Level.FINER,
          "Selected license specifies active SMA date '" +
              new Date(license.getMaintenanceExpiration().get().longValue()) +
              "' for installable release date '" + installable.getReleaseDateString() +
              "', SMA permits installation of '" + installable.getInstallableName() + ":" +
              installable.getVersion().getVendorVersion() + "'");
      return true;
    }
    return false;
  }

  /**
   * Returns false when the license has no unreleased-access expiration at all, so such licenses
   * never admit unreleased parts.
   */
  private boolean allowUnreleasedSoftware(BInstallable installable, VendorLicense license)
  {
    if (installable.getReleaseDate().isPresent())
    {
      // we aren't checking unreleased software rules for released software.
      // we just return true to indicate that this license is applicable to everything.
      // allowInstallableUnderSMA() needs to be called to check dates.
      return true;
    }
    else if (license.getUnreleasedSwAccessExpiration().isPresent())
    {
      // Access is active only while the expiration lies strictly after the current time in
      // milliseconds; an expiration equal to now already fails.
      if (license.getUnreleasedSwAccessExpiration().get().longValue() > System.currentTimeMillis())
      {
        log.log(Level.FINER,
            "Selected license specifies active 'unreleasedSwAccessExpiration' date '" +
                new Date(license.getUnreleasedSwAccessExpiration().get()) + "', feature permits " +
                "installation of unreleased installable '" + installable.getInstallableName() + ":" +
                installable.getVersion().getVendorVersion() + "'");
        return true;
      }
      else
      {
        StringBuilder sb = new StringBuilder();
        sb.append(license.getHostId()).append('.');
        sb.append(license.getBrandId()).append('.');
        sb.append(license.getVendor());
        log.log(Level.FINE,
            "License '" + sb.toString() + "' feature 'unreleasedSwAccessExpiration' date '" +
                new Date(license.getUnreleasedSwAccessExpiration().get()) + "' is not active, " +
                "preventing installation of unreleased installable '" + installable.getInstallableName() + "'");
        return false;
      }
    }
    return false;
  }

  /**
   * Get the maximum core version: the license's major version with the
   * minor version incremented by one, or zero without a license version.
   */
  private Version getMaxCoreVersion(Version licenseVersion)
  {
    // Computed once per step instance. Later calls return the cached value even when given a
    // different licenseVersion, so the first version seen fixes the cap.
    if (maxCoreVersion == null)
    {
      // Only major and minor survive: a licenseVersion of 4.10.2 builds the string "4.11",
      // dropping further parts.
      if (licenseVersion == null)
        maxCoreVersion = Version.ZERO;
      else
        maxCoreVersion = new Version(licenseVersion.major() + "." + (licenseVersion.minor() + 1));
    }
    return maxCoreVersion;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Version maxCoreVersion = null;

////////////////////////////////////////////////////////////////
// General Access
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type registered with the Sys type system for this class and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BUpgradeOutOfDateStep.class);

  @Override
  public BIcon getIcon() { return icon; }
  /**
   * Icon for this step, loaded from the standard icon set.
   */
  private static final BIcon icon = BIcon.std("backup.png");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final Logger log = Logger.getLogger("provisioningNiagara");
  /**
   * Supplies the localized text for the warning logged when an installable check throws.
   */
  static final Lexicon lex = Lexicon.make("provisioningNiagara");

  /**
   * System property read by acceptInstallable; setting it to true skips all license checks.
   */
  private static final String IGNORE_LICENSE_VERSION_PROPERTY = "niagara.commissioning.ignoreLicenseVersion";

}
