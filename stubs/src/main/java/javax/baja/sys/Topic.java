// Stand-in for the Niagara framework's Topic: a slot on which a component fires events.
package javax.baja.sys;

public class Topic extends Slot
{
  Topic(int flags, BFacets facets) { super(flags, facets, false); }
}
