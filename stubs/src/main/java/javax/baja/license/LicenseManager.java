// Stand-in for the Niagara framework's LicenseManager: no licence exists here, so it refuses every feature.
package javax.baja.license;

public final class LicenseManager
{
  public static final LicenseManager INSTANCE = new LicenseManager();

  private LicenseManager() {}

  /** Always throws: this host holds no licence, and nothing here can grant one. */
  public Feature getFeature(String vendor, String feature)
  {
    throw new FeatureNotLicensedException(vendor, feature);
  }
}
