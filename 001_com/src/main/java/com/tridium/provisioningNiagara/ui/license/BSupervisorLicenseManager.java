package com.tridium.provisioningNiagara.ui.license;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.provisioningNiagara.license.BSupervisorLicenses;

import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.workbench.view.BWbView;

/**
 * View showing the supervisor licenses in a tree, with the details
 * of the selected entry beside it.
 */
public class BSupervisorLicenseManager extends BWbView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "handleTreeValueUpdated"

  /**
   * Slot for the {@code handleTreeValueUpdated} action.
   * @see com.tridium.provisioningNiagara.ui.license.BSupervisorLicenseManager#handleTreeValueUpdated()
   */
  public static final Action handleTreeValueUpdated = newAction(0, null);

  /**
   * Invoke the {@code handleTreeValueUpdated} action.
   * @see com.tridium.provisioningNiagara.ui.license.BSupervisorLicenseManager#handleTreeValueUpdated
   */
  public void handleTreeValueUpdated() { invoke(handleTreeValueUpdated, null, null); }

  //endregion Action "handleTreeValueUpdated"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSupervisorLicenseManager.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BSupervisorLicenseManager()
  {
    // Fires the handleTreeValueUpdated action whenever the tree reports valueUpdated, so the
    // details pane follows the tree. The tree field's initializer runs before this constructor
    // body, so tree is already set here.
    linkTo(null, tree, BSupervisorLicenseTree.valueUpdated, BSupervisorLicenseManager.handleTreeValueUpdated);
    details = new BTextEditor("", false);
    BScrollPane detailsPane = new BScrollPane(details);
    BSplitPane split = new BSplitPane(new BBorderPane(new BScrollPane(tree), BBorder.inset,  BInsets.DEFAULT), new BBorderPane(detailsPane,  BBorder.inset,  BInsets.DEFAULT));
    split.setDividerPosition(33);
    setContent(
      new BEdgePane(null, new BButtonPane(tree.getCommands(), true, false), null, null,
        new BBorderPane(new BBorderPane(split, 10, 0, 4, 0), 4, 10, 4, 10)));

    setTransferWidget(tree);
  }

  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The loaded value must be a BSupervisorLicenses; any other value fails the cast with a
    // ClassCastException.
    tree.load((BSupervisorLicenses)value, cx);
  }

  public void doHandleTreeValueUpdated(Context cx) throws Exception
  {
    // Reached through the action linked in the constructor. Each update replaces the whole details
    // text with the tree's current details.
    details.setText(tree.getDetailsText());
  }
  
  @Override
  public BIcon getIcon()
  {
    return icon;
  }    

  private BTextEditor details;

  private BSupervisorLicenseTree tree = new BSupervisorLicenseTree();

  private static final BIcon icon = BIcon.std("doc.png");
}
