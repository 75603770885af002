// Stand-in for the Niagara framework's HttpsConnection: only its default TLS socket factory, the JDK's default one here.
package javax.baja.net;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class HttpsConnection
{
  private HttpsConnection() {}

  public static SocketFactory getDefaultSocketFactory() throws Exception
  {
    return SSLContext.getDefault().getSocketFactory();
  }
}
