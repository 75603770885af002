// Stand-in for the Niagara framework's BPermissions: read/write/invoke rights at operator and admin level.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPermissions extends BSimple
{
  public static final int OPERATOR_READ = 0x01;
  public static final int ADMIN_READ = 0x10;
  public static final int SUPER_USER = 0x100;

  public static final BPermissions none = new BPermissions(0);
  public static final BPermissions all = new BPermissions(0x77 | SUPER_USER);
  public static final BPermissions DEFAULT = none;

  public static BPermissions make(int mask) { return new BPermissions(mask); }

  private BPermissions(int mask) { this.mask = mask; }

  public boolean hasOperatorRead() { return (mask & OPERATOR_READ) != 0; }
  public boolean hasAdminRead() { return (mask & ADMIN_READ) != 0; }
  public boolean isSuperUser() { return (mask & SUPER_USER) != 0; }

  public boolean equals(Object o) { return o instanceof BPermissions && ((BPermissions)o).mask == mask; }
  public int hashCode() { return mask; }
  /**
   * Encodes the mask as hex here, where Niagara's BPermissions encodes letters such as rwiRWI.
   */
  public String encodeToString() { return Integer.toHexString(mask); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s, 16)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissions.class);

  private final int mask;
}
