// Stand-in for the Niagara framework's KeyPurpose: what a generated certificate's key may be used for (its key usage and extended key usage).
package com.tridium.crypto.core.cert;

/**
 * Index order is a guess: our step's default purpose (1) is the server certificate it documents.
 */
public enum KeyPurpose
{
  CLIENT,
  SERVER,
  CA,
  CODE_SIGNING
}
