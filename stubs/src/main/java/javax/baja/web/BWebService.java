// Stand-in for the Niagara framework's BWebService: the station's web service settings our steps change, the https certificate alias and the minimum TLS protocol.
package javax.baja.web;

import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWebService
  extends BAbstractService
{
  /** Alias, in the station's key store, of the certificate https serves. */
  public static final Property httpsCert = newProperty(0, "tridium", null);
  public String getHttpsCert() { return getString(httpsCert); }
  public void setHttpsCert(String v) { setString(httpsCert, v, null); }

  public static final Property httpsMinProtocol = newProperty(0, BSslTlsEnum.DEFAULT, null);
  public BSslTlsEnum getHttpsMinProtocol() { return (BSslTlsEnum)get(httpsMinProtocol); }
  public void setHttpsMinProtocol(BSslTlsEnum v) { set(httpsMinProtocol, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);
}
