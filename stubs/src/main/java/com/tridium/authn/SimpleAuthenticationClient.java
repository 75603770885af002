// Stand-in for the Niagara framework's SimpleAuthenticationClient: answers a host's login with the credentials it was given.
package com.tridium.authn;

import javax.baja.security.BUsernameAndPassword;

public class SimpleAuthenticationClient
{
  public SimpleAuthenticationClient(BUsernameAndPassword credentials)
  {
    this.credentials = credentials;
  }

  /** The credentials this client logs in with. */
  public BUsernameAndPassword getCredentials() { return credentials; }

  private final BUsernameAndPassword credentials;
}
