// Stand-in for the Niagara framework's PBEEncodingInfo: how a file was encoded with a passphrase (PBKDF2 salt, iterations and a key check), so that a host's system passphrase can be checked against it.
package com.tridium.nre.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PBEEncodingInfo
{
  /** Encoding info for a file encoded with passphrase, with a fresh salt. */
  public static PBEEncodingInfo make(String passphrase) throws Exception
  {
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    return new PBEEncodingInfo(salt, ITERATIONS, keyCheck(passphrase, salt, ITERATIONS));
  }

  /** Reads what encode() wrote. */
  public static PBEEncodingInfo decode(String s)
  {
    String[] p = s.split(":");
    Base64.Decoder d = Base64.getDecoder();
    return new PBEEncodingInfo(d.decode(p[0]), Integer.parseInt(p[1]), d.decode(p[2]));
  }

  private PBEEncodingInfo(byte[] salt, int iterations, byte[] check)
  {
    this.salt = salt;
    this.iterations = iterations;
    this.check = check;
  }

  /** True if passphrase is the one the file was encoded with. */
  public boolean matches(String passphrase) throws Exception
  {
    return passphrase != null && MessageDigest.isEqual(check, keyCheck(passphrase, salt, iterations));
  }

  public String encode()
  {
    Base64.Encoder e = Base64.getEncoder();
    return e.encodeToString(salt) + ':' + iterations + ':' + e.encodeToString(check);
  }

  @Override
  public String toString() { return encode(); }

  private static byte[] keyCheck(String passphrase, byte[] salt, int iterations) throws Exception
  {
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, iterations, 256)).getEncoded();
    return MessageDigest.getInstance("SHA-256").digest(key);
  }

  private static final int ITERATIONS = 10000;

  private final byte[] salt;
  private final int iterations;
  private final byte[] check;
}
