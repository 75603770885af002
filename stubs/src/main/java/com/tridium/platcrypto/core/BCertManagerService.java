// Stand-in for the Niagara framework's BCertManagerService: the station service over the station's key store and user trust store (PKCS12 files: its host's platform stores for a station a host runs, else in the station's folder) and its certificate generation.
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platform.daemon.DaemonHost;

import java.io.File;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComplex;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCertManagerService
  extends BAbstractService
  implements ICoreCryptoManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertManagerService.class);

  @Override
  public ICoreKeyStore getKeyStore() throws Exception { return manager().getKeyStore(); }

  @Override
  public ICoreTrustStore getUserTrustStore() throws Exception { return manager().getUserTrustStore(); }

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

  /** The stores of the station this service is in: its host's !security/platform, else <station home>/certManagerService. */
  private ICoreCryptoManager manager() throws Exception
  {
    BComplex root = this;
    while (root.getParent() != null) root = root.getParent();
    DaemonHost host = root instanceof BStation ? BFoxSession.hostOf((BStation)root) : null;
    if (host != null) return CoreCryptoManager.make(host.resolve("!security/platform"));
    File home = root instanceof BStation ? ((BStation)root).getStationHome() : Sys.getStationHome();
    return CoreCryptoManager.make(new File(home, "certManagerService"));
  }
}
