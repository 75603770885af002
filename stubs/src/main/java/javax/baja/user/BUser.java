// Stand-in for the Niagara framework's BUser: a user and the permissions it has.
package javax.baja.user;

import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser extends BComponent
{
  public BUser() { this(BPermissions.all); }
  public BUser(BPermissions permissions) { this.permissions = permissions; }

  public BPermissions getPermissions() { return permissions; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

  private final BPermissions permissions;
}
