// Stand-in for the Niagara framework's BProvisioningService (module provisioning): the service our network extension
// must not run beside; it only has to be found as a service.
package com.tridium.provisioning;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProvisioningService extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningService.class);
}
