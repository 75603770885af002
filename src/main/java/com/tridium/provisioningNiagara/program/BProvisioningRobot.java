package com.tridium.provisioningNiagara.program;

import com.tridium.program.BProgramService;
import com.tridium.program.BRobotCode;

import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a robot asset that will be pushed out to a station.
 */
public class BProvisioningRobot
  extends BComponent
{
  ////////////////////////////////////////////////////////////////
  // Property Accessors 
  ////////////////////////////////////////////////////////////////

  public BRobotCode getRobotCode()
  {
    return (BRobotCode)get(robotCode);
  }
  
  public void setRobotCode(BRobotCode v)
  {
    set(robotCode, v, null);
  }
  
  public String getSource()
  {
    return getString(source);
  }
  
  public void setSource(String v)
  {
    setString(source, v, null);
  }
  
  public int getChecksum() 
  {
    return getInt(checksum);
  }
  
  public void setChecksum(int v)
  {
    setInt(checksum, v, null);
  }
  
  // BComponent
  public Type getType() { return TYPE; }
  
  ////////////////////////////////////////////////////////////////
  // BObject
  ////////////////////////////////////////////////////////////////
  
  public final BPermissions getPermissions(Context cx)
  {
    // A null context or a context with no user keeps the full permissions from super, so only a
    // known non-super user is restricted.
    BPermissions perms = super.getPermissions(cx);

    // if enforcing super user permission is switched on and
    // user is not super user, reduce permissions to
    // read for operator and admin
    if (BProgramService.REQUIRE_SUPER_USER_PERMISSION &&
        cx != null && 
        cx.getUser() != null &&
        !cx.getUser().getPermissions().isSuperUser())
    {
      // Start from no bits and copy back only the two read bits the user already had. Write and
      // invoke rights are dropped, while operator or admin read stays as it was.
      int flags = 0;
      if (perms.hasOperatorRead()) flags |= BPermissions.OPERATOR_READ;
      if (perms.hasAdminRead())    flags |= BPermissions.ADMIN_READ;

      // The result never grants more than super did. For example, a user with only admin read
      // keeps only admin read.
      perms = BPermissions.make(flags);
    }

    return perms;
  }
  
  ////////////////////////////////////////////////////////////////
  // Other
  ////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return ICON;
  }

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
 
  /*+ 
     <property name="robotCode" type="com.tridium.program.BRobotCode" default="new BRobotCode()"
               flags="h" />
  +*/

  /*+ 
     <property name="source" type="string" default=""
               flags="h" />
  +*/
  
  /*+
     <property name="checksum" type="int" default="0"
               flags="h" />
  +*/

  //region Property "robotCode"

  /**
   * Slot for the {@code robotCode} property.
   * @see #getRobotCode
   * @see #setRobotCode
   */
  public static final Property robotCode = newProperty(Flags.HIDDEN, new BRobotCode(), null);

  //endregion Property "robotCode"

  //region Property "source"

  /**
   * Slot for the {@code source} property.
   * @see #getSource
   * @see #setSource
   */
  public static final Property source = newProperty(Flags.HIDDEN, "", null);

  //endregion Property "source"

  //region Property "checksum"

  /**
   * Slot for the {@code checksum} property.
   * @see #getChecksum
   * @see #setChecksum
   */
  public static final Property checksum = newProperty(Flags.HIDDEN, 0, null);

  //endregion Property "checksum"

  //region Type

  public static final Type TYPE = Sys.loadType(BProvisioningRobot.class);

  //endregion Type

  private static final BIcon ICON = BIcon.std("script.png");
}
