// Stand-in for the Niagara framework's Property: a slot holding a value, with its default.
package javax.baja.sys;

public class Property extends Slot
{
  Property(int flags, BValue def, BFacets facets, boolean dynamic)
  {
    super(flags, facets, dynamic);
    this.def = def;
  }

  public BValue getDefaultValue() { return def; }
  public Type getType() { return def == null ? BValue.TYPE : def.getType(); }

  final BValue def;
}
