/*
 * Workbench view for editing, saving and dispatching provisioning robot source. Loading leases the
 * robot, hands it to the compiler helper and fills the Java text editor with its source or a
 * starter template; saving passes the text and its parsed depends line to that helper. A status
 * label compares a hash of the editor text with the checksum the helper keeps, together with a
 * modified flag that edits set and saves clear. submitJob saves, lets the user pick stations, then
 * opens the network job builder view with the stations and robot step encoded in its query.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.batchJob.ui.ViewQueryParameter;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioningNiagara.BNiagaraNetworkBatchAgent;
import com.tridium.provisioningNiagara.program.BProvisioningRobot;
import com.tridium.provisioningNiagara.program.BRobotJobStep;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.console.BConsole;

import java.io.File;

import javax.baja.batchJob.BValueList;
import javax.baja.driver.BDevice;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.parsers.JavaParser;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

public class BProvisioningRobotEditor 
  extends BWbComponentView
    implements BConsole.HyperlinkInterceptor
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "codeTextModified"

  /**
   * Slot for the {@code codeTextModified} action.
   * @see com.tridium.provisioningNiagara.ui.program.BProvisioningRobotEditor#codeTextModified()
   */
  public static final Action codeTextModified = newAction(0, null);

  /**
   * Invoke the {@code codeTextModified} action.
   * @see com.tridium.provisioningNiagara.ui.program.BProvisioningRobotEditor#codeTextModified
   */
  public void codeTextModified() { invoke(codeTextModified, null, null); }

  //endregion Action "codeTextModified"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningRobotEditor.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  protected static String defaultDepends = "program";
  /**
   * Starter source used when a loaded robot has empty or whitespace-only source; its first line is
   * a depends comment, so getDependencies on untouched boilerplate returns " program" with its
   * leading space rather than falling back to defaultDepends.
   */
  protected static String boilerplate = 
    "// depends: " + defaultDepends + "\n" +
    "\n" +
    "import javax.baja.sys.*;\n" +
    "\n" +
    "/*\n" + 
    " Provisioning Robot Programming Tips\n" +
    " -----------------------------------\n" +
    " \n" +
    " 1) The class must be named RobotImpl, and must extend com.tridium.program.Robot.\n" + 
    " 2) List any direct module dependencies at the top of the source, using a comment:\n" + 
    "      \"// depends:\" module [ \"; \" module ] ...\n" +
    "    Additional modules required by the listed modules will be identified automatically - for\n" +
    "    example, it is not necessary to list baja if a module that depends on baja is also listed.\n" +
    "    Note that the robot will fail to run on any station that is missing any of the required\n" +
    "    modules.\n" +
    " 3) The only method required to be implemented by Robot subclasses is run().\n" +
    " 4) The robot is compiled against the \"j2me\" profile, so a number of Java API classes and methods\n" +
    "    available in the \"j2se\" profile will not be available.  That profile is based on IBM's jclMax\n" +
    "    class library, whose API javadoc is not available for reference.   However, it's generally\n" +
    "    safe to code against the Foundation Profile (see http://java.sun.com/products/foundation/) if\n" +
    "    you avoid the security packages.\n" +
    " 5) Text written to System.out will appear in each station's console output, accessible by connecting\n" +
    "    to the stations using the Application Director platform view.   Programmers will probably find\n" +
    "    it more useful to send text output to the Robot superclass' \"log\" variable instead.  All text\n" +
    "    written to \"log\" will be stored with the job's step execution details.\n" +
    " 6) To find results for completed robot executions, you can use the Station Job List view on a\n" +
    "    particular station's StationProxy extension, or the Niagara Network Job List view on the\n" +
    "    network's provisioning extension.\n" +
    " 7) Robots can be sent to stations for execution only when the stations have a Program Service.\n" +
    "    The job step will fail for the station if the Program Service is missing.\n" + 
    " 8) Robots containing inner classes will only run on stations having version 3.4 or higher of \n" +
    "    the program module. \n" +
    " */ \n" +
    "public class RobotImpl\n" +
    "  extends com.tridium.program.Robot\n" + 
    "{\n"+
    "\n"+
    "  public void run()\n"+
    "    throws Exception\n"+
    "  {\n"+
    "    process(Sys.getStation());\n"+
    "  }\n"+
    "\n"+
    "  public void process(BComponent c)\n"+
    "    throws Exception\n"+
    "  {\n"+
    "    // do something here\n"+
    "    log.println(c.toPathString() + \" [\" + c.getType() + \"]\");\n"+
    "    \n"+
    "    // recurse\n"+
    "    BComponent[] kids = c.getChildComponents();\n"+
    "    for(int i=0; i<kids.length; ++i)\n"+
    "      process(kids[i]);\n"+
    "  }\n"+
    "\n"+
    "}\n";

  /**
   * uiLex supplies the shared program-editor status captions, while lex holds this module's dialog
   * titles, messages and the check-all command label.
   */
  protected static UiLexicon uiLex = UiLexicon.bajaui;
  protected static final Lexicon lex = Lexicon.make("provisioningNiagara");

  /**
   * Captions are read once when the class loads; updateStatus and updateStatusToError pair each
   * with the icon of matching colour below.
   */
  static String statusOk             = uiLex.getText("programEditor.status.ok");
  static String statusNeedsCompile   = uiLex.getText("programEditor.status.needsCompile");
  static String statusError          = uiLex.getText("programEditor.status.error");

  static BImage statusOkIcon           = BImage.make("module://icons/x16/shapes/circleGreen.png");
  static BImage statusNeedsCompileIcon = BImage.make("module://icons/x16/shapes/circleGold.png");
  static BImage statusErrorIcon        = BImage.make("module://icons/x16/shapes/circleRed.png");


  //////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////

  protected ProvisioningRobotEditorCommands commands;
  protected BTextEditor editor;
  protected BLabel status;
  protected ProvisioningCompiler compiler;
  /**
   * Set by text edits and cleared by saves or notifyCodeTextUpToDate; while true the label shows
   * needs-compile even if the text hash matches.
   */
  protected boolean modified = false;

  public BProvisioningRobotEditor()
  {
    // The command helper gets this view so it can build the view menus and toolbar returned by
    // getViewMenus and getViewToolBar.
    commands = new ProvisioningRobotEditorCommands(this);  

    // The compiler helper holds the class name, checksum and source file that updateStatus and
    // consoleHyperlink read.
    compiler = new ProvisioningCompiler(this);  
    editor = new BTextEditor();
    editor.setParser(new JavaParser());
    // Every editor text change invokes the codeTextModified action, which arrives in
    // doCodeTextModified.
    linkTo(null,  editor,  BTextEditor.textModified, BProvisioningRobotEditor.codeTextModified);
    setTransferWidget(editor);

    // find, find next, find previous, replace, goto
    setCommandEnabled(6, true);
    // These ids must match the ones invokeCommand tests, where they map to find next, find
    // previous, replace and goto; an id enabled here but not tested there would fall through to
    // the superclass.
    setCommandEnabled(8, true);
    setCommandEnabled(7, true);
    setCommandEnabled(9, true);
    setCommandEnabled(10, true);

    // Placeholder only; doLoadValue calls updateStatus, which replaces it.
    status = new BLabel("status not initialized");
    status.setHalign(BHalign.left);
    BBorderPane statusPane = new BBorderPane(status, 5, 0, 10, 0);

    // create editor scroll pane
    BTextEditorPane editorPane = new BTextEditorPane(editor);

    // create edgePane to hold status and code
    BEdgePane edgeTop = new BEdgePane(statusPane, null, null, null, editorPane);

    // The status label sits above the editor pane, which takes the remaining space.
    setContent(edgeTop);
    
    // A second link on the same textModified event invokes the view's setModified action directly,
    // without the lock check that doCodeTextModified applies.
    linkTo("lk0",  editorPane.getEditor(),  BTextEditor.textModified, BProvisioningRobotEditor.setModified);
  }

  public void updateStatus()
  {
    // OK needs all three: no flagged edits, a compiled class name, and a text hash equal to the
    // stored checksum; typing a character and deleting it again keeps modified true, so the label
    // stays at needs-compile until the next save.
    if (!modified && (compiler.getClassName() != null) && (computeChecksum() == compiler.checksum))
    {
      status.setText(statusOk);
      status.setImage(statusOkIcon);
    }
    else
    {
      // out of date
      status.setText(statusNeedsCompile);
      status.setImage(statusNeedsCompileIcon);
    }
  }

  public void updateStatusToError()
  {
    // Overrides the label until the next updateStatus call, such as the one every unlocked edit or
    // save makes.
    status.setText(statusError);
    status.setImage(statusErrorIcon);
  }
  
  public int computeChecksum()
  {
    // Uses String.hashCode of the whole text, so any change to how compiler.checksum is computed
    // must match this for updateStatus to report OK.
    return editor.getText().hashCode();
  }

  public void doCodeTextModified()
  {
    // Edits arriving while the view's modified state is locked leave both the dirty mark and the
    // status untouched.
    if (isModifiedStateLocked())
      return;

    // Marks the view dirty for the workbench, then sets the local flag that updateStatus reads.
    setModified();
    modified = true;
    updateStatus();
  }
  
  public void notifyCodeTextUpToDate()
  {
    // Clears only the flag; the label keeps its text until updateStatus runs again.
    modified = false;
  }

  public BMenu[] getViewMenus()
  {
    return commands.getViewMenus();
  }

  public BToolBar getViewToolBar()
  {
    return commands.getViewToolBar();
  }

  //////////////////////////////////////////////////////////////////
  // BView
  //////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    BProvisioningRobot robot = (BProvisioningRobot)value;
    // Integer.MAX_VALUE is passed as the lease length so the lease does not run out during
    // editing.
    robot.lease(Integer.MAX_VALUE);
    // The helper gets the robot before the text is set, so the status check at the end sees that
    // robot's compiled state.
    compiler.load(robot);
    // Whitespace-only source counts as empty and is replaced by the boilerplate template.
    if (robot.getSource().trim().length() == 0)
      editor.setText(boilerplate);
    else
      editor.setText(robot.getSource());
    updateStatus();
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    BProvisioningRobot robot = (BProvisioningRobot)value;
    // Saving goes through the compiler helper with the raw editor text and the dependency list
    // parsed from its first line.
    compiler.saveRobot(robot, getSource(), getDependencies());
    // The saved text becomes the reference, so the status now depends only on the class name and
    // checksum comparison.
    modified = false;
    updateStatus();
    return robot;
  }
 
  public void submitJob()
    throws Exception
   {
    // Saving first makes the job carry exactly the text now in the editor rather than an older
    // stored copy.
    BProvisioningRobot robot = (BProvisioningRobot)saveValue();
     // The network is resolved as a service relative to the edited robot and leased one level deep
     // before its batch devices are listed.
     BNiagaraNetwork network = (BNiagaraNetwork) BOrd.make("service:niagaraDriver:NiagaraNetwork").get(getCurrentValue());
     network.lease(1);
     DefaultListModel model = new DefaultListModel();
     BDevice[] devices = BNiagaraNetworkBatchAgent.INSTANCE.listBatchDevices(network); 
     // With no batch devices the user sees a message and no selection dialog opens.
     if (devices.length == 0)
     {
       BDialog.message(this, lex.getText("ProvisioningRobotEditor.noStations.dlgTitle"), lex.getText("ProvisioningRobotEditor.noStations.dlgMessage"));
       return;
     }
     // Each row holds the device icon and a StationItem, whose toString gives the row label and
     // whose station name is read back after OK.
     for (int i = 0; i < devices.length; i++)      
       model.addItem(BImage.make(devices[i].getIcon()), new StationItem(devices[i]));

     BCheckList list = new BCheckList();
     // After the model is set, a lone station is preselected so OK submits it without an extra
     // click.
     list.setModel(model);
     // if only one station select it by default
     if (devices.length == 1)
       list.getSelection().select(0, true);
     
     // The list viewport uses the theme's control background so it matches other scrolled
     // controls.
     BBrush controlBackground = Theme.scrollPane().getControlBackground();
     BScrollPane scrollPane = new BScrollPane(list);
     scrollPane.setViewportBackground(controlBackground);
     scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
     
     BFlowPane messagePane = new BFlowPane(BHalign.left);
     messagePane.add("label", new BLabel(lex.getText("ProvisioningRobotEditor.stations.dlgMessage")));
     // The dialog shows the message, two empty BBox widgets of 250 by 0 and 0 by 300, and the
     // scrolling check list, with Check All, OK and Cancel buttons; only an OK result goes on to
     // build the job.
     if (BDialog.OK == BCommandDialog.open(this, lex.getText("ProvisioningRobotEditor.stations.dlgTitle"), 
       new BBorderPane(new BEdgePane(messagePane, new BBox(250, 0),
           new BBox(0, 300), null,  new BBorderPane(
            new BBorderPane(scrollPane,  BBorder.inset,  BInsets.DEFAULT), 10, 0, 4, 0)), 4, 10, 4, 10),
       new DialogCommand[] {new CheckAllCommand(this, list), 
                                   DialogCommand.makeOk(this), DialogCommand.makeCancel(this) }) )
     {
       // With stations A and B checked the query becomes the builder view name, then stations= the
       // encoded list, a semicolon, and steps= the encoded step; with none checked the stations
       // part and its semicolon are left out.
       StringBuffer buffer = new StringBuffer("provisioningNiagara:NiagaraNetworkJobBuilder?");
       int[] items = list.getSelection().getItems();
       // pass in selected stations to view
       if (items.length > 0)
       {
         // The value list is made from the first selected name and then extended with add for each
         // later one.
         BValueList stations = null;
         for (int i = 0; i < items.length; i++)
         {
           BString stationName = BString.make(((StationItem)list.getModel().getItem(items[i])).getStationName());
           
           if (stations == null)
             stations = BValueList.make(stationName);
           else
             stations = BValueList.add(stations, stationName);
         }
         buffer.append("stations=");
         buffer.append(ViewQueryParameter.encode(stations));
         buffer.append(';');
       }
       // pass in selected robot (the saved version of the current file in the program editor)
       buffer.append("steps=");
       // The step wraps the robot saved at the start of this method, so the builder receives that
       // saved version.
       buffer.append(ViewQueryParameter.encode(new BRobotJobStep(robot)));
   
       // relative ord
       BOrd ord = BOrd.make(
           BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt"),
           new ViewQuery(buffer.toString()));
       // Opens the job builder view on the provisioning network extension with the encoded
       // stations and step.
       BWbShell.getWbShell(this).hyperlink(ord);
     } 
   }

   /**
    * Extra dialog button that checks every station in the list at once.
    */
   private static class CheckAllCommand extends DialogCommand
   {
     public CheckAllCommand(BProvisioningRobotEditor o, BCheckList list)
     {
       // The button label comes from this module's lexicon under the checkAll key.
       super(o, -1, lex, "ProvisioningRobotEditor.stations.checkAll");
       owner = o;
       checkList = list;
     }

     /**
      * Perform the action.
      */
     public CommandArtifact doInvoke()
     {
       // Any failure while selecting is reported through CommandUtil.error instead of leaving the
       // dialog.
       try
       {
         checkList.getSelection().selectAll();
       }
       catch (Throwable t)
       {
         CommandUtil.error(this, t);
       }
       // Returns null, so no undo artifact is recorded.
       return null;
     }

     private BCheckList checkList;
     private final BProvisioningRobotEditor owner;
   }
   
   /**
    * Row object keeping the station behind each list entry.
    */
   private static class StationItem
   {
     public StationItem(BDevice device)
     {
       // Every device listed by the batch agent must be a Niagara station, or this cast throws
       // ClassCastException.
       station = (BNiagaraStation)device;
     }
     
     public String toString()
     {
       return station.getDisplayName(null);
     }
     
     public String getStationName()
     {
       return station.getStationName();
     }
     
     private BNiagaraStation station;
   }

  public CommandArtifact invokeCommand(int commandId)
    throws Exception
  {
    // The find, find next, find previous, replace and goto ids enabled in the constructor go to
    // the editor; every other id is handled by the superclass.
    if( commandId == 6 )                 return editor.doFind();
    else if( commandId == 8 )            return editor.doFindNext(); 
    else if( commandId == 7 )            return editor.doFindPrev(); 
    else if( commandId == 9 )            return editor.doReplace(); 
    else if( commandId == 10 )           return editor.doGoto(); 
    return super.invokeCommand(commandId); 
  }
  
  /** 
   * If depends is specified on first line of source, return it.
   */
  public String getDependencies()
  {
    // Parses only when the text starts exactly with the depends prefix; for "// depends: program;
    // bajaui\n..." the first colon is index 10 and the first newline index 27, giving " program;
    // bajaui" with its leading space. Trimming cannot shift these indices, because the text starts
    // with the prefix and the newline comes before any trailing whitespace. With no newline, or
    // any other first line, defaultDepends is returned.
    String source = getSource();
    if (source.startsWith("// depends:"))
    {
      int colon   = source.indexOf(':');
      int newline = source.indexOf('\n');
      if( (colon < 0) || (newline < 0) )
        return defaultDepends;
      else
        return source.trim().substring(colon+1,newline);
    }
    else
      return defaultDepends;
  }
  
  /**
   * Get the editor's source
   */
  public String getSource()
  {
    return editor.getText();
  }

  //////////////////////////////////////////////////////////////////
  // HyperlinkInterceptor 
  //////////////////////////////////////////////////////////////////
  
  public boolean consoleHyperlink(File file, int startLine, int startColumn, int endLine, int endColumn)
  {
    // match to our java file
    if (!file.equals(compiler.java)) return false;

    // handle the hyperlink to this java file
    highlight(startLine, startColumn, endLine, endColumn);
    // Returning true tells the console the link was handled here; links to files other than the
    // compiler's source return false above.
    return true;
  }

  public void highlight(int startLine, int startColumn, int endLine, int endColumn)
  {
    highlight(editor, startLine, startColumn, endLine, endColumn);
  }

  void highlight(BTextEditor editor, int startLine, int startColumn, int endLine, int endColumn)
  {
    Position end = editor.getModel().getEndPosition();
    Position start = new Position(startLine-1, startColumn-1);
    Position finish = new Position(endLine-1, endColumn);
    // Positions past the end of the text are clamped to the end position before selecting.
    if (start.compareTo(end) > 0) start = end;
    if (finish.compareTo(end) > 0) finish = end;
    editor.getSelection().select(start, finish);
    // The caret moves to the end of the selection and focus returns to the editor, so typing
    // continues at the highlighted code.
    editor.moveCaretPosition(finish);
    editor.requestFocus();
  }
}
