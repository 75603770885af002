// Stand-in for the Niagara framework's UpdateSSLSettingsMessage: stores the daemon's SSL settings (key alias, checked in the platform key store, and the TLS protocol when asked) on the host.
package com.tridium.platform.daemon.message;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.DaemonHost;

public class UpdateSSLSettingsMessage extends DaemonMessage
{
  public UpdateSSLSettingsMessage(BPlatformSSLSettings settings, boolean updateProtocol)
  {
    this.settings = settings;
    this.updateProtocol = updateProtocol;
  }

  /** A new key alias must name a certificate in the platform's key store. */
  public String process(DaemonHost host) throws Exception
  {
    String alias = settings.getKeyAlias();
    if (!alias.equals(host.getSSLSettings().getKeyAlias())
        && CoreCryptoManager.make(host.resolve("!security/platform")).getKeyStore().getCertificate(alias) == null)
      return error("no certificate " + alias + " in the platform key store");
    host.set("ssl.keyAlias", alias);
    if (updateProtocol) host.set("ssl.protocol", settings.getSslAlgType().getTag());
    return ok();
  }

  private final BPlatformSSLSettings settings;
  private final boolean updateProtocol;
}
