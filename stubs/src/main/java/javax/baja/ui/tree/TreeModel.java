// Stand-in for the Niagara framework's TreeModel: the roots of a tree widget.
package javax.baja.ui.tree;

public abstract class TreeModel
{
  public abstract int getRootCount();
  public abstract TreeNode getRoot(int index);
  public BTree getTree() { return tree; }
  public void updateTree() {}
  void setTree(BTree t) { tree = t; }
  private BTree tree;
}
