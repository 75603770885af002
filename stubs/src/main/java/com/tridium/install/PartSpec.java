// Stand-in for the Niagara framework's PartSpec: names a part: its type and (case-blind) name; ordered by type then name.
package com.tridium.install;

import javax.baja.util.BTypeSpec;

public final class PartSpec implements Comparable<PartSpec>
{
  public PartSpec(BTypeSpec type, String name) { this.type = String.valueOf(type); this.name = name == null ? "" : name.toLowerCase(); }
  public String getPartName() { return name; }
  public String getPartType() { return type; }
  public int compareTo(PartSpec o) { int c = type.compareTo(o.type); return c != 0 ? c : name.compareTo(o.name); }
  public boolean equals(Object o) { return o instanceof PartSpec && compareTo((PartSpec)o) == 0; }
  public int hashCode() { return type.hashCode() * 31 + name.hashCode(); }
  public String toString() { return type + ":" + name; }
  private final String type, name;
}
