// Stand-in for the Niagara framework's BPlatformSSLSettings: a platform daemon's SSL settings (certificate alias, minimum TLS protocol).
package com.tridium.platform;

import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPlatformSSLSettings extends BStruct
{
  public static final Property keyAlias = newProperty(0, "tridium", null);
  public String getKeyAlias() { return getString(keyAlias); }
  public void setKeyAlias(String v) { setString(keyAlias, v, null); }

  public static final Property sslAlgType = newProperty(0, BSslTlsEnum.DEFAULT, null);
  public BSslTlsEnum getSslAlgType() { return (BSslTlsEnum)get(sslAlgType); }
  public void setSslAlgType(BSslTlsEnum v) { set(sslAlgType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformSSLSettings.class);
}
