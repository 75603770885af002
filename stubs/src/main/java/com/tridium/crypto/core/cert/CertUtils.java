// Stand-in for the Niagara framework's CertUtils: distinguished names, unique aliases, and X.509 certificates built, signed and PEM-coded with BouncyCastle.
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.ICoreTrustStore;

import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class CertUtils
{
  private CertUtils() {}

  /** Distinguished name (RFC 2253 text, common name first) from the given parts; null parts are left out. */
  public static String assembleDN(String commonName, String organizationalUnit, String organization,
                                  String locality, String stateProvince, String countryCode)
  {
    X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
    add(b, BCStyle.CN, commonName);
    add(b, BCStyle.OU, organizationalUnit);
    add(b, BCStyle.O, organization);
    add(b, BCStyle.L, locality);
    add(b, BCStyle.ST, stateProvince);
    add(b, BCStyle.C, countryCode);
    return b.build().toString();
  }

  /** The alias itself if the store has no entry under it, else alias-1, alias-2, ... the first one free. */
  public static String getUniqueAlias(String alias, ICoreTrustStore store) throws Exception
  {
    String unique = alias;
    for (int i = 1; store.getCertificate(unique) != null; i++) unique = alias + '-' + i;
    return unique;
  }

  /** A new RSA key pair and its certificate (self-signed when issuer and subject are the same). */
  public static KeyStore.PrivateKeyEntry generateSelfSigned(NCertificateParameters p) throws Exception
  {
    if (p.getNotBefore() == null || p.getNotAfter() == null || !p.getNotAfter().after(p.getNotBefore()))
      throw new IllegalArgumentException("certificate validity ends before it starts");
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(p.getKeySize(), new SecureRandom());
    KeyPair kp = gen.generateKeyPair();
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(p.getIssuerDN()), serial(),
      p.getNotBefore(), p.getNotAfter(), new X500Principal(p.getSubjectDN()), kp.getPublic());
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(kp.getPublic()));
    KeyPurpose purpose = p.getKeyPurpose() == null ? KeyPurpose.SERVER : p.getKeyPurpose();
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(purpose == KeyPurpose.CA));
    switch (purpose)
    {
      case CA:
        b.addExtension(Extension.keyUsage, true,
          new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        break;
      case CODE_SIGNING:
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning));
        break;
      default:
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
          purpose == KeyPurpose.CLIENT ? KeyPurposeId.id_kp_clientAuth : KeyPurposeId.id_kp_serverAuth));
    }
    List<GeneralName> names = new ArrayList<>();
    String alt = p.getAlternativeServerName();
    if (alt != null && !alt.isEmpty())
      names.add(alt.matches("[0-9.]+|.*:.*") ? new GeneralName(GeneralName.iPAddress, InetAddress.getByName(alt).getHostAddress())
                                             : new GeneralName(GeneralName.dNSName, alt));
    if (p.getEmail() != null && !p.getEmail().isEmpty()) names.add(new GeneralName(GeneralName.rfc822Name, p.getEmail()));
    if (!names.isEmpty())
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
    X509Certificate cert = sign(b, kp.getPrivate());
    return new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] { cert });
  }

  /**
   * A certificate for the subject and public key of cert, with its extensions, issued by the CA certificate
   * caCert and signed with the CA's private key, valid between notBefore and notAfter.
   */
  public static X509Certificate signCertificate(X509Certificate cert, X509Certificate caCert, PrivateKey caKey,
                                                Date notBefore, Date notAfter)
    throws Exception
  {
    if (caCert.getBasicConstraints() < 0)
      throw new IllegalArgumentException("not a CA certificate: " + caCert.getSubjectX500Principal());
    if (!notAfter.after(notBefore))
      throw new IllegalArgumentException("certificate validity ends before it starts");
    PublicKey key = cert.getPublicKey();
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert.getSubjectX500Principal(), serial(),
      notBefore, notAfter, cert.getSubjectX500Principal(), key);
    Extensions ext = new JcaX509CertificateHolder(cert).getExtensions();
    if (ext != null)
      for (ASN1ObjectIdentifier oid : ext.getExtensionOIDs())
        if (!oid.equals(Extension.authorityKeyIdentifier)) b.addExtension(ext.getExtension(oid));
    b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert));
    return sign(b, caKey);
  }

  /** PEM text of a certificate, key or other object BouncyCastle can write. */
  public static String toPem(Object o) throws Exception
  {
    StringWriter s = new StringWriter();
    try (JcaPEMWriter w = new JcaPEMWriter(s)) { w.writeObject(o); }
    return s.toString();
  }

  /** Reads one X.509 certificate, PEM or DER. */
  public static X509Certificate readCertificate(InputStream in) throws Exception
  {
    return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
  }

  private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception
  {
    String alg = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(alg).build(key)));
  }

  private static BigInteger serial()
  {
    return new BigInteger(64, RANDOM).add(BigInteger.ONE);
  }

  private static void add(X500NameBuilder b, ASN1ObjectIdentifier oid, String value)
  {
    if (value != null) b.addRDN(oid, value);
  }

  private static final SecureRandom RANDOM = new SecureRandom();
}
