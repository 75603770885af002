/*
 * Groups the known versions of one installable. Each version is a child slot that holds an
 * installable spec, named by the escaped vendor version string. Name and type come from the first
 * installable through the constructor and are hidden, read-only and transient. addInstallable
 * rejects an installable whose name or type does not match and ignores a version it already has.
 * getVersions and getInstallableSpec read the children back in slot order or by version.
 * getNavChildren shows each child as a nav node sorted by version, and the component may only sit
 * under a software container.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;

import java.util.Comparator;

import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.BTypeSpec;

/**
 * BInstallableSummary groups the available versions of one installable,
 * holding one installable spec per version.
 *
 */
public class BInstallableSummary extends BComponent
{

////////////////////////////////////////////////////////////////
// Property "installableName"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code installableName} property.
 * @see #getInstallableName
 * @see #setInstallableName
 */
public static final Property installableName = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, "", null);

/**
 * Get the {@code installableName} property.
 * @see #installableName
 */
public String getInstallableName() { return getString(installableName); }

/**
 * Set the {@code installableName} property.
 * @see #installableName
 */
public void setInstallableName(String v) { setString(installableName, v, null); }

////////////////////////////////////////////////////////////////
// Property "installableType"
////////////////////////////////////////////////////////////////

/**
 * Slot for the {@code installableType} property.
 * @see #getInstallableType
 * @see #setInstallableType
 */
public static final Property installableType = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, BTypeSpec.DEFAULT, null);

/**
 * Get the {@code installableType} property.
 * @see #installableType
 */
public BTypeSpec getInstallableType() { return (BTypeSpec)get(installableType); }

/**
 * Set the {@code installableType} property.
 * @see #installableType
 */
public void setInstallableType(BTypeSpec v) { set(installableType, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BInstallableSummary.class);
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  public BInstallableSummary()
  {
  }
  
  public BInstallableSummary(BInstallable installable)
  {
    // Name and type are set before the first add, so addInstallable's checks pass for this
    // installable.
    setInstallableName(installable.getInstallableName());
    setInstallableType(installable.getType().getTypeSpec());
    addInstallable(installable);
  }
  
  ////////////////////////////////////////////////////////////////
  // API
  ////////////////////////////////////////////////////////////////

  public void addInstallable(BInstallable installable)
  {
    // After the no-arg constructor, the name is "" and the type is BTypeSpec.DEFAULT, so only an
    // installable that matches both is accepted.
    if (!installable.getInstallableName().equals(getInstallableName()))
    {
      throw new IllegalArgumentException("Illegal name " + installable.getInstallableName() + " != " + getInstallableName());
    }
    if (!installable.getType().getTypeSpec().equals(getInstallableType()))
    {
      throw new IllegalArgumentException("Illegal type " + installable.getType().getTypeSpec() + " != " + getInstallableType());
    }
    // The vendor version string is escaped to make a legal slot name. That name is the child
    // spec's name and so also the last part of its nav node's ords.
    String slotName = SlotPath.escape(installable.getVersion().getVendorVersionString());
    // A duplicate version is ignored: the spec added first is kept and the call returns quietly.
    if (get(slotName) != null) return;
    add(slotName, BInstallableSpec.make(installable));
  }
  
  public BVersion[] getVersions()
  {
    Array<BVersion> versions = new Array<>(BVersion.class);
    SlotCursor<Property> cursor = getProperties();
    // next(BInstallableSpec.class) skips the name and type properties, so only version children
    // are read, in slot order and unsorted.
    while (cursor.next(BInstallableSpec.class))
    {
      versions.add(((BInstallableSpec) cursor.get()).getVersion());
    }
    return versions.trim();
  }
  
  public BInstallableSpec getInstallableSpec(BVersion version)
  {
    // Uses the same escaping as addInstallable; an unknown version gives null.
    return (BInstallableSpec) get(SlotPath.escape(version.getVendorVersionString()));
  }
  
  
  ////////////////////////////////////////////////////////////////
  // BComponent overrides
  ////////////////////////////////////////////////////////////////
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Only a software container, or a subtype of it, may hold a summary.
    return parent.getType().is(BSoftwareContainer.TYPE);
  }

  public BIcon getIcon()
  {
    // The component is leased so that its property values are loaded before the type is read, in
    // case it is a proxy.
    lease();
    return getInstallableType().getTypeInfo().getIcon(null);
  }
  
  public String toString(Context cx)
  {
    lease();
    return getInstallableName() + " (" + this.getInstallableType().getTypeInfo().getDisplayName(cx) + ")";
  }
  
  @Override
  public BINavNode[] getNavChildren()
  {
    Array<BINavNode> navChildren = new Array<>(BINavNode.class);
    SlotCursor<Property> cursor = getProperties();
    while (cursor.next(BInstallableSpec.class))
    {
      // Each node wraps the live child spec, not a copy.
      navChildren.add(new BInstallableNavNode((BInstallableSpec) cursor.get()));
    }
    // order the children by version
    navChildren.sort(new Comparator()
    { 
      @Override
      public int compare(Object o1, Object o2)
      {
        BInstallableNavNode n1 = (BInstallableNavNode) o1;
        BInstallableNavNode n2 = (BInstallableNavNode) o2;
        BVersion v1 = n1.getInstallableSpec().getVersion();
        BVersion v2 = n2.getInstallableSpec().getVersion();
        // Ascending by BVersion's natural order, so the oldest version comes first.
        return v1.compareTo(v2);
      }
    });
    return navChildren.trim();
  }
  
  
}
