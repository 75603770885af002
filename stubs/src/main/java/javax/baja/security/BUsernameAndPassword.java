// Stand-in for the Niagara framework's BUsernameAndPassword: a user name and password pair.
package javax.baja.security;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUsernameAndPassword extends BComponent implements BIUserCredentials
{
  public static final Property username = newProperty(0, "", null);
  public String getUsername() { return getString(username); }
  public void setUsername(String v) { setString(username, v, null); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public BUsernameAndPassword() {}
  public BUsernameAndPassword(String user, String pass) { this(user, BPassword.make(pass)); }
  public BUsernameAndPassword(String user, BPassword pass)
  {
    setUsername(user);
    setPassword(pass);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsernameAndPassword.class);
}
