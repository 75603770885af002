// Stand-in for the Niagara framework's Version: a dotted version number.
package javax.baja.util;

import java.util.Arrays;

public class Version implements Comparable<Version>
{
  public static final Version ZERO = new Version("0");

  public Version(String s)
  {
    String[] parts = s.trim().split("\\.");
    parts_ = new int[parts.length];
    for (int i = 0; i < parts.length; i++) parts_[i] = Integer.parseInt(parts[i].replaceAll("[^0-9].*", "").isEmpty() ? "0" : parts[i].replaceAll("[^0-9].*", ""));
  }

  public boolean isNull() { return compareTo(ZERO) == 0; }

  public int major() { return parts_.length > 0 ? parts_[0] : 0; }
  public int minor() { return parts_.length > 1 ? parts_[1] : 0; }
  public int size() { return parts_.length; }
  public int get(int i) { return parts_[i]; }

  public int compareTo(Version o)
  {
    for (int i = 0; i < Math.max(parts_.length, o.parts_.length); i++)
    {
      int a = i < parts_.length ? parts_[i] : 0, b = i < o.parts_.length ? o.parts_[i] : 0;
      if (a != b) return Integer.compare(a, b);
    }
    return 0;
  }

  public boolean equals(Object o) { return o instanceof Version && compareTo((Version)o) == 0; }
  public int hashCode() { return Arrays.hashCode(parts_); }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts_.length; i++) sb.append(i == 0 ? "" : ".").append(parts_[i]);
    return sb.toString();
  }

  private final int[] parts_;
}
