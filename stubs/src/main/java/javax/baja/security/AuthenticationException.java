// Stand-in for the Niagara framework's AuthenticationException: credentials were refused.
package javax.baja.security;

public class AuthenticationException extends SecurityException
{
  public AuthenticationException(String msg) { super(msg); }
}
