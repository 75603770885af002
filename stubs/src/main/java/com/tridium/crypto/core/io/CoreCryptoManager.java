// Stand-in only (no framework counterpart needed by our files): the key store and user trust store files of one folder, and certificate generation on a background thread; shared by the station service and the platform manager.
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NCertificateParameters;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreCryptoManager implements ICoreCryptoManager
{
  /** The one manager of the stores dir/keystore.p12 and dir/userTrustStore.p12 in this VM. */
  public static CoreCryptoManager make(File dir) throws IOException
  {
    return MANAGERS.computeIfAbsent(dir.getCanonicalFile(), CoreCryptoManager::new);
  }

  private CoreCryptoManager(File dir)
  {
    this.dir = dir;
  }

  @Override
  public synchronized ICoreKeyStore getKeyStore() throws Exception
  {
    if (keyStore == null) keyStore = new CoreKeyStore(new File(dir, "keystore.p12"), STORE_PASSWORD);
    return keyStore;
  }

  @Override
  public synchronized ICoreTrustStore getUserTrustStore() throws Exception
  {
    if (trustStore == null) trustStore = new CoreKeyStore(new File(dir, "userTrustStore.p12"), STORE_PASSWORD);
    return trustStore;
  }

  @Override
  public int generateSelfSignedCert(NCertificateParameters params) throws Exception
  {
    int id = nextRequest.incrementAndGet();
    requests.put(id, PENDING);
    Thread t = new Thread(() -> {
      try
      {
        generate(id, params);
      }
      catch (Exception e)
      {
        Logger.getLogger("crypto").log(Level.WARNING, "certificate generation failed for " + params.getAlias(), e);
        requests.put(id, FAILED);
      }
    }, "CertGeneration:" + params.getAlias());
    t.setDaemon(true);
    t.start();
    return id;
  }

  /** One at a time, so that two requests for the same alias cannot both pass the check. */
  private synchronized void generate(int id, NCertificateParameters params) throws Exception
  {
    requests.put(id, RUNNING);
    ICoreKeyStore ks = getKeyStore();
    String alias = params.getAlias();
    if (alias == null || alias.isEmpty() || ks.getCertificate(alias) != null)
      throw new IllegalArgumentException("alias missing or already in use: " + alias);
    KeyStore.PrivateKeyEntry entry = CertUtils.generateSelfSigned(params);
    ks.setKeyEntry(alias, entry.getPrivateKey(),
      params.getPassword() == null ? null : params.getPassword().toCharArray(), entry.getCertificateChain());
    ks.save();
    requests.put(id, DONE);
  }

  @Override
  public int getCertGenerationStatus(int requestId)
  {
    return requests.getOrDefault(requestId, FAILED);
  }

  private static final int PENDING = 0;
  private static final int RUNNING = 1;
  private static final int DONE = 2;
  private static final int FAILED = -1;
  private static final char[] STORE_PASSWORD = "niagara-stand-in".toCharArray();

  private static final Map<File, CoreCryptoManager> MANAGERS = new ConcurrentHashMap<>();

  private final File dir;
  private final Map<Integer, Integer> requests = new ConcurrentHashMap<>();
  private final AtomicInteger nextRequest = new AtomicInteger();
  private ICoreKeyStore keyStore;
  private ICoreTrustStore trustStore;
}
