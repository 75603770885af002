/*
 * Workbench view for a BSupervisorLicenses value that pairs a license tree with a text area
 * showing details for it. The tree's commands form the button bar, and the tree and details sit
 * side by side in a split pane. Loading a value hands it to the tree. Each valueUpdated topic
 * fired by the tree invokes handleTreeValueUpdated, which copies the tree's current details text
 * into the text area.
 */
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
 * The Supervisor License Management view
 *
 */
public class BSupervisorLicenseManager extends BWbView
{

//region Type

////////////////////////////////////////////////////////////////
// Action "handleTreeValueUpdated"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code handleTreeValueUpdated} action.
   * @see #doHandleTreeValueUpdated
   */
  public static final Action handleTreeValueUpdated = newAction(0, null);

  /**
   * Invoke the {@code handleTreeValueUpdated} action.
   * @see #doHandleTreeValueUpdated
   */
  public void handleTreeValueUpdated() { invoke(handleTreeValueUpdated, null, null); }

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSupervisorLicenseManager.class);
  
  /**
   * Constructor.
   */
  public BSupervisorLicenseManager()
  {
    // This works in the constructor because the tree is created by its field initializer before
    // the constructor body runs.
    linkTo(null, tree, BSupervisorLicenseTree.valueUpdated, handleTreeValueUpdated);
    details = new BTextEditor("", false);

    // build up the gui
    BScrollPane treeScroll = new BScrollPane(tree);
    BScrollPane detailsScroll = new BScrollPane(details);

    BSplitPane split =
      new BSplitPane(
        new BBorderPane(treeScroll, BBorder.inset, BInsets.DEFAULT),
        new BBorderPane(detailsScroll, BBorder.inset, BInsets.DEFAULT)
          );
    // The divider starts at position 33.
    split.setDividerPosition(33);

    setContent(
            new BEdgePane(
              null,
              new BButtonPane(tree.getCommands(), true, false),
              null,
              null,
              new BBorderPane(new BBorderPane(split, 10, 0, 4, 0), 4, 10, 4, 10)));

    // link drag & drop to the tree
    setTransferWidget(tree);
  }

  /**
   * @see BWbView#doLoadValue
   */
  @Override protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The loaded value must be a BSupervisorLicenses, or this cast fails.
    tree.load((BSupervisorLicenses)value, cx);
  }

  public void doHandleTreeValueUpdated(Context cx) throws Exception
  {
    // The details area is rewritten each time the tree fires valueUpdated.
    details.setText(tree.getDetailsText());
  }

  /**
   * @see BWbView#getIcon
   */
  @Override public BIcon getIcon() { return ICON;}

//endregion

//region Fields

  private BTextEditor details;
  private BSupervisorLicenseTree tree = new BSupervisorLicenseTree();

//endregion

//region Cached Default Values

  private static final BIcon ICON = BIcon.std("doc.png");
  
//endregion

}
