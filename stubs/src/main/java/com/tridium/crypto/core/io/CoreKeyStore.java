// Stand-in only (no framework counterpart needed by our files): a PKCS12 file of key entries and trusted certificates, behind ICoreKeyStore/ICoreTrustStore.
package com.tridium.crypto.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class CoreKeyStore implements ICoreKeyStore
{
  /** Opens the store in file, or an empty one if the file does not exist yet. */
  public CoreKeyStore(File file, char[] storePassword) throws Exception
  {
    this.file = file;
    this.password = storePassword.clone();
    store = KeyStore.getInstance("PKCS12");
    if (file.exists())
      try (InputStream in = new FileInputStream(file)) { store.load(in, password); }
    else
      store.load(null, password);
  }

  @Override
  public synchronized X509Certificate getCertificate(String alias) throws Exception
  {
    Certificate c = alias == null ? null : store.getCertificate(alias);
    return c instanceof X509Certificate ? (X509Certificate)c : null;
  }

  @Override
  public synchronized String getCertificateAlias(Certificate cert) throws Exception
  {
    return cert == null ? null : store.getCertificateAlias(cert);
  }

  /**
   * Under the alias of a key entry, the certificate replaces the entry's certificate (it must carry the entry's
   * public key, as a CA-signed certificate for that key does; the key must be under the store's password);
   * otherwise it is stored as a trusted certificate.
   */
  @Override
  public synchronized void setCertificateEntry(String alias, X509Certificate cert) throws Exception
  {
    if (store.isKeyEntry(alias))
    {
      Certificate[] chain = store.getCertificateChain(alias);
      if (!chain[0].getPublicKey().equals(cert.getPublicKey()))
        throw new IllegalArgumentException("certificate does not match the private key under alias " + alias);
      chain = chain.clone();
      chain[0] = cert;
      store.setKeyEntry(alias, store.getKey(alias, password), password, chain);
    }
    else
      store.setCertificateEntry(alias, cert);
  }

  @Override
  public synchronized Certificate[] getCertificateChain(String alias) throws Exception
  {
    return store.getCertificateChain(alias);
  }

  @Override
  public synchronized Key getKey(String alias, char[] pw) throws Exception
  {
    return store.getKey(alias, pw == null ? password : pw);
  }

  @Override
  public synchronized void setKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) throws Exception
  {
    store.setKeyEntry(alias, key, pw == null ? password : pw, chain);
  }

  @Override
  public synchronized java.util.Enumeration<String> aliases() throws Exception { return store.aliases(); }

  public synchronized void save() throws Exception
  {
    File dir = file.getAbsoluteFile().getParentFile();
    dir.mkdirs();
    File tmp = new File(dir, file.getName() + ".tmp");
    try (OutputStream out = new FileOutputStream(tmp)) { store.store(out, password); }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private final File file;
  private final char[] password;
  private final KeyStore store;
}
