// Stand-in for the Niagara framework's ChannelCryptoManager: a running remote station's key store, user trust store and certificate generation, reached through its BCertManagerService over the fox session (in-process here).
package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.platcrypto.core.BCertManagerService;

public class ChannelCryptoManager
  implements ICoreCryptoManager
{
  public ChannelCryptoManager(BCertManagerService service)
  {
    if (service == null) throw new NullPointerException("no CertManagerService");
    this.service = service;
  }

  @Override
  public int generateSelfSignedCert(NCertificateParameters params) throws Exception
  {
    return service.generateSelfSignedCert(params);
  }

  @Override
  public int getCertGenerationStatus(int requestId) throws Exception
  {
    return service.getCertGenerationStatus(requestId);
  }

  @Override
  public ICoreKeyStore getKeyStore() throws Exception { return service.getKeyStore(); }

  @Override
  public ICoreTrustStore getUserTrustStore() throws Exception { return service.getUserTrustStore(); }

  private final BCertManagerService service;
}
