// Stand-in for the Niagara framework's BISpaceNode: an object that lives in a space.
package javax.baja.space;

public interface BISpaceNode extends javax.baja.nav.BINavNode
{
  javax.baja.naming.BOrd getOrdInSpace();
  boolean isPendingMove();
  void setPendingMove(boolean pendingMove);
}
