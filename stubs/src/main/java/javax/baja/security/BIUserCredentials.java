// Stand-in for the Niagara framework's BIUserCredentials: credentials that identify a user.
package javax.baja.security;

public interface BIUserCredentials
{
  String getUsername();
}
