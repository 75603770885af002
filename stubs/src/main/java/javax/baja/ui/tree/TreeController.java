// Stand-in for the Niagara framework's TreeController: what a tree does on the user's input.
package javax.baja.ui.tree;

import javax.baja.ui.event.BMouseEvent;

public class TreeController
{
  public BTree getTree() { return tree; }
  protected void doSelectAction(TreeNode target, double x, double y) {}
  protected void popup(BMouseEvent event, TreeNode node) {}
  public void mousePressed(BMouseEvent event) {}
  void setTree(BTree t) { tree = t; }
  private BTree tree;
}
