// Stand-in for the Niagara framework's ICoreKeyStore: private keys with their certificate chains, stored by alias.
package com.tridium.crypto.core.io;

import java.security.Key;
import java.security.cert.Certificate;

public interface ICoreKeyStore extends ICoreTrustStore
{
  /** The chain of the key entry under alias, or null. */
  Certificate[] getCertificateChain(String alias) throws Exception;

  /** The private key under alias (password null = the store's own), or null. */
  Key getKey(String alias, char[] password) throws Exception;

  void setKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws Exception;
}
