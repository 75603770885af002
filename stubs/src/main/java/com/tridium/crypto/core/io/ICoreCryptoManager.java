// Stand-in for the Niagara framework's ICoreCryptoManager: a station's or host's key store and user trust store, and asynchronous certificate generation.
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NCertificateParameters;

public interface ICoreCryptoManager
{
  /** Starts generating a key pair and self-signed certificate into the key store; returns the request id. */
  int generateSelfSignedCert(NCertificateParameters params) throws Exception;

  /** 0 pending, 1 generating, 2 done, -1 failed (also for an unknown request id). */
  int getCertGenerationStatus(int requestId) throws Exception;

  ICoreKeyStore getKeyStore() throws Exception;

  ICoreTrustStore getUserTrustStore() throws Exception;
}
