// Stand-in for the Niagara framework's BFoxProxySession: a fox session to a station at host:port; make() connects to the
// in-process station registered there (ConnectException when none is, AuthenticationException on a wrong login).
// Its absolute ord is "ip:<host>|fox:<port>".
package javax.baja.fox;

import com.tridium.fox.sys.BFoxSession;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.naming.BHost;
import javax.baja.naming.BIpHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFoxProxySession
  extends BSession
{
  public static BFoxProxySession make(BHost host, int port, boolean useFoxs, BIUserCredentials credentials)
    throws Exception
  {
    BFoxSession s = new BFoxSession(host, port, useFoxs, credentials);
    s.connect();
    sessions.put(key(host.getHostname(), port), s);
    return s;
  }

  public static BFoxProxySession make(BHost host, int port, String username, String password)
    throws Exception
  {
    return make(host, port, false, new BUsernameAndPassword(username, password));
  }

  public abstract void engageNoRetry(String interest) throws Exception;

  public abstract void disengage(String interest);

  public abstract int getPort();

  @Override
  public BOrd getAbsoluteOrd() { return BOrd.make("ip:" + getHost().getHostname() + "|fox:" + getPort()); }

  private static String key(String host, int port)
  {
    return (host.equals("127.0.0.1") ? "localhost" : host) + ":" + port;
  }

  /** The last session made to each host:port, which "ip:host|fox:port" names. */
  private static final Map<String, BFoxProxySession> sessions = new ConcurrentHashMap<>();
  static
  {
    OrdScheme.register("ip", (base, body) -> new BIpHost(body.trim()));
    OrdScheme.register("fox", (base, body) ->
    {
      String host = base instanceof BHost ? ((BHost)base).getHostname() : "localhost";
      BFoxProxySession s = sessions.get(key(host, Integer.parseInt(body.trim())));
      if (s == null) throw new UnresolvedException("no fox session to " + host + ":" + body);
      return s;
    });
  }

  public static final Type TYPE = Sys.loadType(BFoxProxySession.class);
}
