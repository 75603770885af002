// Stand-in for the Niagara framework's FilePath: the "file:" ord query, a path body such as "^a/b", "^^a", "!a", "~a" or "/a".
package javax.baja.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.baja.naming.OrdQuery;

/**
 * A file path: an authority ("^" station home, "^^" protected station home, "!" sys home, "~" user home,
 * "/" file system root, or none for a relative path) and its names. ".." and "." are resolved when parsed.
 */
public class FilePath
  implements OrdQuery
{
  public FilePath(String body)
  {
    String b = body == null ? "" : body.replace('\\', '/').trim();
    String auth = "";
    for (String a : new String[] { "^^", "^", "!", "~", "/" })
      if (b.startsWith(a)) { auth = a; break; }
    this.authority = auth;
    List<String> list = new ArrayList<>();
    for (String n : b.substring(auth.length()).split("/"))
    {
      if (n.isEmpty() || n.equals(".")) continue;
      if (n.equals("..") && !list.isEmpty() && !list.get(list.size() - 1).equals("..")) list.remove(list.size() - 1);
      else list.add(n);
    }
    this.names = list.toArray(new String[0]);
  }

  private FilePath(String authority, String[] names)
  {
    this.authority = authority;
    this.names = names;
  }

  public String getScheme() { return "file"; }

  public String getBody()
  {
    return authority + String.join("/", names);
  }

  /** "^..." but not "^^...". */
  public boolean isStationHomeAbsolute() { return authority.equals("^"); }

  public boolean isProtectedStationHomeAbsolute() { return authority.equals("^^"); }

  public boolean isSysHomeAbsolute() { return authority.equals("!"); }

  /** The authority of the path: "^", "^^", "!", "~", "/" or "" when relative. */
  public String getAuthority() { return authority; }

  public int depth() { return names.length; }

  public String nameAt(int i) { return names[i]; }

  /** The last name, or "" for an authority alone. */
  public String getName() { return names.length == 0 ? "" : names[names.length - 1]; }

  /** The path without its last name, or null when it has none. */
  public FilePath getParent()
  {
    return names.length == 0 ? null : new FilePath(authority, Arrays.copyOf(names, names.length - 1));
  }

  /** This path followed by the given one; an absolute argument replaces this path. */
  public FilePath merge(String path)
  {
    FilePath p = new FilePath(path);
    if (!p.authority.isEmpty()) return p;
    return new FilePath(getBody() + (names.length == 0 ? "" : "/") + p.getBody());
  }

  public FilePath merge(FilePath path) { return merge(path.getBody()); }

  public boolean equals(Object o)
  {
    return o instanceof FilePath && ((FilePath)o).getBody().equals(getBody());
  }

  public int hashCode() { return getBody().hashCode(); }

  public String toString() { return "file:" + getBody(); }

  private final String authority;
  private final String[] names;
}
