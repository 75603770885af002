// Stand-in for the Niagara framework's Feature: a licensed feature. None is ever granted here, so none can be made.
package javax.baja.license;

public final class Feature
{
  private Feature() {}

  /** Throws: no feature is licensed on this host. */
  public void check()
  {
    throw new FeatureNotLicensedException("?", "?");
  }
}
