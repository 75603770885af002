// Stand-in for the Niagara framework's BFoxService: the station's fox service settings our steps change, the foxs certificate
// alias and the minimum TLS protocol.
package com.tridium.fox.sys;

import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFoxService
  extends BAbstractService
{
  /** Alias, in the station's key store, of the certificate foxs serves. */
  public static final Property foxsCert = newProperty(0, "tridium", null);
  public String getFoxsCert() { return getString(foxsCert); }
  public void setFoxsCert(String v) { setString(foxsCert, v, null); }

  public static final Property foxsMinProtocol = newProperty(0, BSslTlsEnum.DEFAULT, null);
  public BSslTlsEnum getFoxsMinProtocol() { return (BSslTlsEnum)get(foxsMinProtocol); }
  public void setFoxsMinProtocol(BSslTlsEnum v) { set(foxsMinProtocol, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxService.class);
}
