// Stand-in for the Niagara framework's BINavNode: a node of the navigation tree.
package javax.baja.nav;

import javax.baja.naming.BOrd;

public interface BINavNode
{
  String getNavName();
  String getNavDisplayName(javax.baja.sys.Context cx);
  BOrd getNavOrd();
  BINavNode getNavParent();
  BINavNode[] getNavChildren();
  boolean hasNavChildren();
  BINavNode getNavChild(String name);
}
