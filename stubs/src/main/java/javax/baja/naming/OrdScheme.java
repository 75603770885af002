// Stand-in for the Niagara framework's ord schemes: the resolvers of local:, station:, slot:, h:, service:, bql: and view:;
// other stand-ins register theirs (file:, ...).
package javax.baja.naming;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

public final class OrdScheme
{
  public interface Resolver
  {
    BObject resolve(BObject base, String body) throws Exception;
  }

  public static void register(String scheme, Resolver r) { schemes.put(scheme, r); }

  static BObject resolve(BObject base, OrdQuery q, BOrd ord)
  {
    Resolver r = schemes.get(q.getScheme());
    if (r == null && q.getScheme().equals("file")) { loadFileScheme(); r = schemes.get("file"); }
    if (r == null) throw new UnresolvedException("unknown scheme " + q.getScheme() + " in " + ord);
    try
    {
      BObject result = r.resolve(base, q.getBody());
      if (result == null) throw new UnresolvedException(ord.toString());
      return result;
    }
    catch (UnresolvedException e) { throw e; }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new UnresolvedException(ord + ": " + e, e); }
  }

  private static void loadFileScheme()
  {
    try { Class.forName("javax.baja.file.BFileSystem"); }
    catch (ClassNotFoundException ignore) {}
  }

  /** The station an object belongs to, or the one reached through a session, or this VM's station. */
  public static BStation stationOf(BObject base)
  {
    if (base instanceof BISession) return ((BISession)base).getStation();
    if (base instanceof BComplex)
    {
      BComponent root = ((BComplex)base).getRootComponent();
      if (root instanceof BStation) return (BStation)root;
    }
    return Sys.getStation();
  }

  static BComponent slot(BObject base, String body)
  {
    BComplex cur;
    if (body.startsWith("/") || !(base instanceof BComplex))
    {
      BComponent root = base instanceof BComplex ? ((BComplex)base).getRootComponent() : stationOf(base);
      if (base instanceof BISession || base == null) root = stationOf(base);
      cur = root;
    }
    else cur = (BComplex)base;
    for (String name : new SlotPath(body).getNames())
    {
      if (name.isEmpty()) continue;
      if (name.equals("..")) { cur = cur.getParent(); continue; }
      BValue v = cur == null ? null : cur.get(name);
      if (!(v instanceof BComplex)) throw new UnresolvedException("slot:" + body);
      cur = (BComplex)v;
    }
    return (BComponent)cur;
  }

  static BComponent handle(BComponent c, String h)
  {
    if (String.valueOf(c.getHandle()).equals(h)) return c;
    for (BComponent k : c.getChildComponents())
    {
      BComponent r = handle(k, h);
      if (r != null) return r;
    }
    return null;
  }

  private static final Map<String, Resolver> schemes = new ConcurrentHashMap<>();
  static
  {
    register("local", (base, body) -> BLocalHost.INSTANCE);
    register("station", (base, body) -> stationOf(base));
    register("slot", OrdScheme::slot);
    register("h", (base, body) -> handle(stationOf(base), body));
    register("handle", (base, body) -> handle(stationOf(base), body));
    register("service", (base, body) -> stationOf(base).getService(Sys.getType(body.trim())));
    register("view", (base, body) -> base);
    register("bql", (base, body) -> Bql.query(base instanceof BComponent ? (BComponent)base : stationOf(base), body));
  }

  private OrdScheme() {}
}
