// Stand-in for the Niagara framework's SecurityUtil: security helpers.
package javax.baja.nre.util;

public final class SecurityUtil
{
  private SecurityUtil() {}
  /** Equal, in time that does not depend on where they differ. */
  public static boolean equals(String a, String b)
  {
    if (a == null || b == null) return a == b;
    return java.security.MessageDigest.isEqual(a.getBytes(java.nio.charset.StandardCharsets.UTF_8), b.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }
}
