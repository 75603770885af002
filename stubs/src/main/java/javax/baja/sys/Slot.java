// Stand-in for the Niagara framework's Slot: a named member (property, action or topic) of a complex.
package javax.baja.sys;

public abstract class Slot
{
  Slot(int flags, BFacets facets, boolean dynamic)
  {
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
    this.dynamic = dynamic;
  }

  public String getName() { return name; }
  public int getFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  public Type getDeclaringType() { return declaringType; }
  public boolean isFrozen() { return !dynamic; }
  public boolean isDynamic() { return dynamic; }

  public boolean isProperty() { return this instanceof Property; }
  public Property asProperty() { return (Property)this; }

  public String toString() { return name; }

  String name;
  Type declaringType;
  int flags;
  BFacets facets;
  final boolean dynamic;
}
