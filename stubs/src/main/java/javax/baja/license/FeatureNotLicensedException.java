// Stand-in for the Niagara framework's FeatureNotLicensedException: thrown for a feature the host is not licensed for.
package javax.baja.license;

import javax.baja.sys.BajaRuntimeException;

public class FeatureNotLicensedException
  extends BajaRuntimeException
{
  public FeatureNotLicensedException(String vendor, String feature)
  {
    super("feature not licensed: " + vendor + ":" + feature);
  }
}
