// Stand-in for the Niagara framework's BOrd: an object resolution descriptor, "scheme:body|scheme:body", resolved left to right
// by the schemes registered in OrdScheme.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd extends BSimple
{
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;

  public static BOrd make(String s) { return s == null || s.isEmpty() || s.equals("null") ? NULL : new BOrd(s.trim()); }
  public static BOrd make(OrdQuery q) { return make(q.getScheme() + ":" + q.getBody()); }
  public static BOrd make(BOrd base, String child) { return make(base, make(child)); }
  public static BOrd make(BOrd base, OrdQuery child) { return make(base, make(child)); }
  public static BOrd make(BOrd base, BOrd child)
  {
    if (base == null || base.isNull()) return child;
    if (child == null || child.isNull()) return base;
    return new BOrd(base.s + "|" + child.s);
  }

  private BOrd(String s) { this.s = s; }

  public boolean isNull() { return this == NULL || s.equals("null"); }

  public OrdQuery[] parse()
  {
    List<OrdQuery> list = new ArrayList<>();
    if (!isNull())
    {
      for (String part : split(s))
      {
        int colon = part.indexOf(':');
        final String scheme = colon < 0 ? part : part.substring(0, colon).trim();
        final String body = colon < 0 ? "" : part.substring(colon + 1);
        if (scheme.equals("file")) { list.add(new javax.baja.file.FilePath(body)); continue; }
        if (scheme.equals("slot")) { list.add(new SlotPath(body)); continue; }
        if (scheme.equals("view")) { list.add(new ViewQuery(body)); continue; }
        list.add(new OrdQuery()
        {
          public String getScheme() { return scheme; }
          public String getBody() { return body; }
          public String toString() { return scheme + ":" + body; }
        });
      }
    }
    return list.toArray(new OrdQuery[0]);
  }

  /** Splits at the '|' that are not inside quotes. */
  private static List<String> split(String s)
  {
    List<String> parts = new ArrayList<>();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\'') quoted = !quoted;
      else if (c == '|' && !quoted) { parts.add(s.substring(start, i)); start = i + 1; }
    }
    parts.add(s.substring(start));
    return parts;
  }

  public OrdTarget resolve() { return resolve(null, null); }
  public OrdTarget resolve(BObject base) { return resolve(base, null); }

  /**
   * The context argument is ignored in this stub, even when passed through get(base, cx); the real
   * BOrd carries the context into resolution.
   */
  public OrdTarget resolve(BObject base, Context cx)
  {
    if (isNull()) throw new UnresolvedException("null ord");
    BObject cur = base;
    for (OrdQuery q : parse()) cur = OrdScheme.resolve(cur, q, this);
    return new OrdTarget(this, cur);
  }

  public BObject get() { return resolve(null, null).get(); }
  public BObject get(BObject base) { return resolve(base, null).get(); }
  public BObject get(BObject base, Context cx) { return resolve(base, cx).get(); }

  /** The session an object lives in: a remote station's session, else the local host. */
  public static BISession toSession(BObject obj)
  {
    if (obj instanceof BISession) return (BISession)obj;
    if (obj instanceof BComponent)
    {
      BISession s = ((BComponent)obj).getSession();
      if (s != null) return s;
    }
    return BLocalHost.INSTANCE;
  }

  public static BSpace toSpace(BObject obj)
  {
    if (obj instanceof BSpace) return (BSpace)obj;
    if (obj instanceof BComponent) return ((BComponent)obj).getComponentSpace();
    return null;
  }

  public String encodeToString() { return s; }
  public BObject decodeFromString(String s) { return make(s); }
  public String toString() { return s; }
  public String toString(Context cx) { return s; }

  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).s.equals(s); }
  public int hashCode() { return s.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String s;
}
