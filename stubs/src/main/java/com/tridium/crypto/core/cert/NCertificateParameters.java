// Stand-in for the Niagara framework's NCertificateParameters: the inputs of a certificate generation request.
package com.tridium.crypto.core.cert;

import java.util.Date;

public class NCertificateParameters
{
  public NCertificateParameters(String alias, String issuerDN, String subjectDN, Date notBefore, Date notAfter,
                                int keySize, KeyPurpose purpose, String alternativeServerName, String email,
                                String password)
  {
    this.alias = alias;
    this.issuerDN = issuerDN;
    this.subjectDN = subjectDN;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.keySize = keySize;
    this.purpose = purpose;
    this.alternativeServerName = alternativeServerName;
    this.email = email;
    this.password = password;
  }

  public String getAlias() { return alias; }
  public String getIssuerDN() { return issuerDN; }
  public String getSubjectDN() { return subjectDN; }
  public Date getNotBefore() { return notBefore; }
  public Date getNotAfter() { return notAfter; }
  public int getKeySize() { return keySize; }
  public KeyPurpose getKeyPurpose() { return purpose; }
  public String getAlternativeServerName() { return alternativeServerName; }
  public String getEmail() { return email; }
  /** Password of the generated private key entry, or null to use the key store's own. */
  public String getPassword() { return password; }

  private final String alias;
  private final String issuerDN;
  private final String subjectDN;
  private final Date notBefore;
  private final Date notAfter;
  private final int keySize;
  private final KeyPurpose purpose;
  private final String alternativeServerName;
  private final String email;
  private final String password;
}
