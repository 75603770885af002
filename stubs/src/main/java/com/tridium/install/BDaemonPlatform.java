// Stand-in for the Niagara framework's BDaemonPlatform: what a host has installed (modules, the Niagara runtime, its brand)
// and what it is (host id, OS, model), as a component that can be saved as a snapshot and read back.
package com.tridium.install;

import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.BDaemonSession;
import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDaemonPlatform
  extends BComponent
{
  /** "host:port" of the platform daemon. */
  public static final Property host = newProperty(0, "", null);
  public static final Property hostId = newProperty(0, "", null);
  public static final Property os = newProperty(0, "", null);
  public static final Property model = newProperty(0, "", null);
  public static final Property modules = newProperty(0, new BModuleList(), null);
  /** "nre-core" at the host's Niagara version. */
  public static final Property nre = newProperty(0, new BNrePart(), null);
  public static final Property brand = newProperty(0, new BBrandPart(), null);
  /** The OS image: the host's OS at its OS version. */
  public static final Property osImage = newProperty(0, new BOsPart(), null);

  public static final Type TYPE = Sys.loadType(BDaemonPlatform.class);
  public Type getType() { return TYPE; }

  public String getHostId() { return getString(hostId); }

  public BModuleList getModuleList() { return (BModuleList)get(modules); }

  /** The host's brand (the null part when it has none). */
  public BPart getBrandPart() { return (BPart)get(brand); }

  /** The session to the host; null for a snapshot read back from a file. */
  public BDaemonSession getDaemonSession() { return null; }

  /** The file name of the configuration dist made for this kind of host: "<os>-<model>-config.dist", lower case. */
  public String getConfigDistFileName()
  {
    return (getString(os) + "-" + getString(model)).toLowerCase().replaceAll("\\s+", "-") + "-config.dist";
  }

  /** Every part the host has. */
  public BPart[] getParts()
  {
    List<BPart> list = new ArrayList<>();
    for (BModulePart m : getModuleList().getChildren(BModulePart.class)) list.add(m);
    for (Property p : new Property[] { nre, osImage, brand }) if (!((BPart)get(p)).isNull()) list.add((BPart)get(p));
    return list.toArray(new BPart[0]);
  }

  /** The host's part of the same type and name as the given one, or null. */
  public BPart getPart(BPart part)
  {
    return part == null ? null : findPart(part.getType(), part.getPartName());
  }

  /** The host's part of that type and name, or null. */
  public BPart findPart(Type type, String name)
  {
    for (BPart p : getParts()) if (p.getType() == type && p.getPartName().equalsIgnoreCase(name)) return p;
    return null;
  }

  /** True when the host has a part that meets the dependency. */
  public boolean meets(BDependency d)
  {
    BPart p = findPart(d.getPartType(), d.getPartName());
    return p != null && d.isMetBy(p);
  }

  public String getNavDescription(Context cx)
  {
    return "platform:" + getString(host) + " (" + getHostId() + ")";
  }

  public String toString(Context cx) { return getNavDescription(cx); }

////////////////////////////////////////////////////////////////
// For the software views
////////////////////////////////////////////////////////////////

  public BPart getPart(String name, javax.baja.util.BTypeSpec type) { return findPart(type.getResolvedType(), name); }
  /** The module content the host keeps (all of it). */
  public String getModuleContent() { return "all"; }
  public boolean getStripLineNumbers() { return false; }
}
