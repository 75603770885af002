// Stand-in for the Niagara framework's Action: a slot that is invoked on its component's doXxx method.
package javax.baja.sys;

public class Action extends Slot
{
  Action(int flags, BValue param, BFacets facets)
  {
    super(flags, facets, false);
    this.param = param;
  }

  final BValue param;
}
