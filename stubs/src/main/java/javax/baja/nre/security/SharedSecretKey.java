// Stand-in for the Niagara framework's SharedSecretKey: a named key derived (HMAC-SHA256) from a session's shared secret.
package javax.baja.nre.security;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SharedSecretKey implements SecretKey
{
  /** The key named name derived from sharedSecret; the same secret and name always give the same key. */
  public static SharedSecretKey derive(byte[] sharedSecret, String name) throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(sharedSecret, "HmacSHA256"));
    return new SharedSecretKey(name, mac.doFinal(name.getBytes(StandardCharsets.UTF_8)));
  }

  private SharedSecretKey(String name, byte[] key)
  {
    this.name = name;
    this.key = key;
  }

  public String getName() { return name; }

  @Override
  public String getAlgorithm() { return "AES"; }

  @Override
  public String getFormat() { return "RAW"; }

  @Override
  public byte[] getEncoded() { return key.clone(); }

  private final String name;
  private final byte[] key;
}
