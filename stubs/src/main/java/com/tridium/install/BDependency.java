// Stand-in for the Niagara framework's BDependency: a need for a part (type and name) at a version (at least or exactly).
package com.tridium.install;

import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import java.util.ArrayList;
import java.util.List;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Encoded as "partType;name;relation;version", e.g. "install:ModulePart;baja;minimum;4.10". A list of them (as parts
 * keep it) is joined with ",". The manifest form "name=version" (or "type:name=version", type "module" or "nre") is read
 * by {@link #parseList}.
 */
public final class BDependency
  extends BSimple
{
  public static final BDependency DEFAULT = new BDependency("", BVersion.ZERO, BVersionRelation.minimum, BModulePart.TYPE.getTypeSpec());

  public BDependency(String name, BVersion version, BVersionRelation relation, BTypeSpec partType)
  {
    this.name = name;
    this.version = version == null ? BVersion.ZERO : version;
    this.relation = relation == null ? BVersionRelation.minimum : relation;
    this.partType = partType == null ? BModulePart.TYPE.getTypeSpec() : partType;
  }

  /** "name", "name=version" or "name version": a module at least at that version (any version when none is given). */
  public static BDependency forModule(String dep)
  {
    String[] nv = dep.trim().split("\\s*[=\\s]\\s*", 2);
    return new BDependency(nv[0], nv.length > 1 ? new BVersion(nv[1]) : BVersion.ZERO, BVersionRelation.minimum,
      BModulePart.TYPE.getTypeSpec());
  }

  public String getPartName() { return name; }
  public BVersion getVersion() { return version; }
  public BVersionRelation getRelation() { return relation; }
  public Type getPartType() { return partType.getResolvedType(); }

  /** True when the part is the one needed (type and name) at a version that satisfies the relation. */
  public boolean isMetBy(BPart part)
  {
    if (part == null || part.isNull() || !isFor(part)) return false;
    int check = part.getVersion().checkVersionRequirement(version);
    if (version.isNull() || version.equals(BVersion.ZERO)) return check != 8;
    if (relation == BVersionRelation.exact) return check == 2;
    return check == 1 || check == 2;
  }

  /** True when the part has the type and name this dependency names. */
  private boolean isFor(BPart part)
  {
    return part.getType() == getPartType() && part.getPartName().equalsIgnoreCase(name);
  }

  /** Reads a manifest list "name=version, nre:nre-core=4.10, ..." (type module when omitted). */
  public static BDependency[] parseList(String list)
  {
    List<BDependency> deps = new ArrayList<>();
    if (list != null)
      for (String item : list.split(","))
      {
        String s = item.trim();
        if (s.isEmpty()) continue;
        if (s.indexOf(';') > 0) { deps.add(decode(s)); continue; }
        Type type = BModulePart.TYPE;
        int colon = s.indexOf(':');
        if (colon > 0)
        {
          type = BPart.typeOf(s.substring(0, colon));
          s = s.substring(colon + 1);
        }
        BDependency d = forModule(s);
        deps.add(new BDependency(d.name, d.version, d.relation, type.getTypeSpec()));
      }
    return deps.toArray(new BDependency[0]);
  }

  public static String encodeList(BDependency[] deps)
  {
    StringBuilder sb = new StringBuilder();
    for (BDependency d : deps) sb.append(sb.length() == 0 ? "" : ",").append(d.encodeToString());
    return sb.toString();
  }

  private static BDependency decode(String s)
  {
    String[] f = s.split(";", 4);
    return new BDependency(f[1], new BVersion(f.length > 3 ? f[3] : ""), BVersionRelation.make(f[2]), BTypeSpec.make(f[0]));
  }

  public String encodeToString() { return partType + ";" + name + ";" + relation.getTag() + ";" + version.encodeToString(); }

  public BObject decodeFromString(String s) { return decode(s); }

  /** "baja 4.10 (at least)", "nre-core 4.10 (exactly)" */
  public String toString(Context cx)
  {
    return name + (version.equals(BVersion.ZERO) ? "" : " " + version.encodeToString() + " (" + relation.getTag() + ")");
  }

  public String toString() { return toString(null); }

  public boolean equals(Object o) { return o instanceof BDependency && encodeToString().equals(((BDependency)o).encodeToString()); }
  public int hashCode() { return encodeToString().hashCode(); }

  private final String name;
  private final BVersion version;
  private final BVersionRelation relation;
  private final BTypeSpec partType;

  public static final Type TYPE = Sys.loadType(BDependency.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// For the software views
////////////////////////////////////////////////////////////////

  public PartSpec getPartSpec() { return new PartSpec(partType, name); }
  public BTypeSpec getPartTypeSpec() { return partType; }
  /** A dependency on the part at least at its version. */
  public static BDependency forPart(BPart part) { return forPart(part, BVersionRelation.minimum); }
  public static BDependency forPart(BPart part, BVersionRelation rel) { return new BDependency(part.getPartName(), part.getVersion(), rel, part.getType().getTypeSpec()); }
  /** True when this names the same part and asks for more (a higher version, or exact where the other is minimum). */
  public boolean supersedes(BDependency d)
  {
    if (!getPartSpec().equals(d.getPartSpec())) return false;
    int c = version.compareTo(d.version);
    return c > 0 || (c == 0 && relation == BVersionRelation.exact && d.relation != BVersionRelation.exact);
  }
  /** True when one of the solvers may look for an installable that meets this (any solver for modules). */
  public boolean canSolveWith(String[] solvers) { return solvers != null && solvers.length > 0; }
}
