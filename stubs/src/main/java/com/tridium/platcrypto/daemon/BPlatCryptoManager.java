// Stand-in for the Niagara framework's BPlatCryptoManager: the host's (platform's) key store, user trust store and certificate generation, reached through a daemon session; the stores are PKCS12 files under the host's niagara home, !security/platform.
package com.tridium.platcrypto.daemon;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonHost;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPlatCryptoManager
  extends BObject
  implements ICoreCryptoManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatCryptoManager.class);

  public BPlatCryptoManager(BDaemonSession session)
  {
    this.session = session;
  }

  @Override
  public int generateSelfSignedCert(NCertificateParameters params) throws Exception
  {
    return manager().generateSelfSignedCert(params);
  }

  @Override
  public int getCertGenerationStatus(int requestId) throws Exception
  {
    return manager().getCertGenerationStatus(requestId);
  }

  @Override
  public ICoreKeyStore getKeyStore() throws Exception { return manager().getKeyStore(); }

  @Override
  public ICoreTrustStore getUserTrustStore() throws Exception { return manager().getUserTrustStore(); }

  /** Throws when the session's host is unreachable, as the real daemon call would. */
  private ICoreCryptoManager manager() throws Exception
  {
    return CoreCryptoManager.make(DaemonHost.of(session).resolve("!security/platform"));
  }

  private final BDaemonSession session;
}
