// Stand-in for the Niagara framework's AuthenticationException: credentials were refused.
package javax.baja.security;

public class AuthenticationException extends SecurityException
{
  public AuthenticationException() { super(); }
  public AuthenticationException(String msg) { super(msg); }
  public AuthenticationException(String msg, Throwable cause) { super(msg, cause); }
}
