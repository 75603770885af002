// Stand-in for the Niagara framework's BPart: one piece of software a host has or an installable brings (name, version, dependencies).
package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Kinds of part: {@link BModulePart} (a module jar), {@link BNrePart} (the Niagara runtime, "nre-core" = the host's
 * Niagara version), {@link BOsPart} (the OS image) and {@link BBrandPart} (the host's brand). A part with an empty name is the null part.
 */
public abstract class BPart
  extends BComponent
{
  public static final Property partName = newProperty(0, "", null);
  public String getPartName() { return getString(partName); }
  public void setPartName(String v) { setString(partName, v, null); }

  public static final Property version = newProperty(0, BVersion.ZERO, null);
  public BVersion getVersion() { return (BVersion)get(version); }
  public void setVersion(BVersion v) { set(version, v, null); }

  /** The part's dependencies, in BDependency list form. */
  public static final Property dependencies = newProperty(0, "", null);
  public BDependency[] getDependencies() { return BDependency.parseList(getString(dependencies)); }
  public void setDependencies(BDependency[] v) { setString(dependencies, BDependency.encodeList(v), null); }

  public static final Type TYPE = Sys.loadType(BPart.class);
  public Type getType() { return TYPE; }

  public boolean isNull() { return getPartName().isEmpty(); }

  /**
   * True when a file name is the named file, ignoring case, folders, a trailing "-version" and the extension:
   * "qnx-jace-config-4.10.dist" matches "qnx-jace-config.dist".
   */
  public static boolean matchesName(String fileName, String name)
  {
    if (fileName == null || name == null) return false;
    return base(fileName).equalsIgnoreCase(base(name));
  }

  private static String base(String fileName)
  {
    String s = fileName.substring(fileName.replace('\\', '/').lastIndexOf('/') + 1);
    int dot = s.lastIndexOf('.');
    if (dot > 0) s = s.substring(0, dot);
    return s.replaceFirst("-\\d+(\\.\\d+)*$", "");
  }

  /** The part type a manifest names: "nre", "os", "brand", anything else a module. */
  public static Type typeOf(String shortName)
  {
    switch (shortName.toLowerCase())
    {
      case "nre": return BNrePart.TYPE;
      case "os": return BOsPart.TYPE;
      case "brand": return BBrandPart.TYPE;
      default: return BModulePart.TYPE;
    }
  }

  public String toString(Context cx) { return getPartName() + " " + getVersion().encodeToString(); }

////////////////////////////////////////////////////////////////
// For the software views
////////////////////////////////////////////////////////////////

  public com.tridium.install.PartSpec getPartSpec() { return new com.tridium.install.PartSpec(getType().getTypeSpec(), getPartName()); }
  public boolean meets(BDependency d) { return d.isMetBy(this); }
  public BDependency[] getDependencyArray() { return getDependencies(); }
  /** The installable this part came from, when known. */
  public com.tridium.install.installable.BInstallable getInstallable() { return installable; }
  public void setInstallable(com.tridium.install.installable.BInstallable i) { installable = i; }
  /** The size of the part's files on a host (its installable's file size). */
  public long getFilteredFileSize(Object moduleContent, boolean stripLineNumbers) { return installable == null ? 0 : installable.getInstallableFileSize(); }
  /** "module" for ModulePart, "nre" for NrePart. */
  public static String getPartTypeShortName(Type t) { String n = t.getTypeName(); return (n.endsWith("Part") ? n.substring(0, n.length() - 4) : n).toLowerCase(); }
  private com.tridium.install.installable.BInstallable installable;
}
