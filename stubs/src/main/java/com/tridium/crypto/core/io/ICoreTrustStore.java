// Stand-in for the Niagara framework's ICoreTrustStore: certificates stored by alias.
package com.tridium.crypto.core.io;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public interface ICoreTrustStore
{
  /** The certificate stored under alias, or null. */
  X509Certificate getCertificate(String alias) throws Exception;

  /** The alias under which this certificate is stored, or null. */
  String getCertificateAlias(Certificate cert) throws Exception;

  void setCertificateEntry(String alias, X509Certificate cert) throws Exception;

  /** The aliases of the stored certificates. */
  java.util.Enumeration<String> aliases() throws Exception;

  /** Writes the store back to its file. */
  void save() throws Exception;
}
