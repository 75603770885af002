// Stand-in for the Niagara framework's BPassword: a password value.
package javax.baja.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPassword extends BSimple
{
  public static final BPassword DEFAULT = new BPassword("");

  public static BPassword make(String value) { return value == null || value.isEmpty() ? DEFAULT : new BPassword(value); }

  private BPassword(String value) { this.value = value; }

  public String getValue() { return value; }
  public boolean isDefault() { return value.isEmpty(); }

  /**
   * Encodes the plain password text in Base64, unlike Niagara's BPassword, which keeps the
   * password hashed or encrypted.
   */
  public String encodeToString() { return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)); }
  public BObject decodeFromString(String s) { return make(new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8)); }
  public String toString() { return isDefault() ? "" : "********"; }

  public boolean equals(Object o) { return o instanceof BPassword && ((BPassword)o).value.equals(value); }
  public int hashCode() { return value.hashCode(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPassword.class);

  private final String value;
}
