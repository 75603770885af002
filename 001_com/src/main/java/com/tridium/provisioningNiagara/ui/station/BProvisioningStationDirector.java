/*
 * Workbench view for a station proxy. The constructor builds a column of commands beside an output
 * pane, plus a grid holding the station name, the status and two start-option check boxes, and
 * shows a placeholder label until a value is loaded. doLoadValue binds every command, label, check
 * box and the output pane to the loaded proxy, then chooses between the full content and the
 * placeholder. Component events from the proxy keep the check boxes, the status label, that choice
 * and command enablement current. A user toggle of either check box sets a dirty flag through the
 * markStartFieldDirty action, and doSaveValue writes both flags back only while that flag is set.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platDaemon.ui.DaemonSessionTaskHandler;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.LabelUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BInsets;
import javax.baja.platform.BStationStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.LexiconText;
import javax.baja.workbench.view.BWbComponentView;

public class BProvisioningStationDirector      
  extends BWbComponentView      
{    
////////////////////////////////////////////////////////////////      
// TYPE      
////////////////////////////////////////////////////////////////

  public static final Action markStartFieldDirty = newAction(4, null);
  /**
   * Cached Class for this view, filled on first use by the TYPE initializer below.
   */
  static Class typeClass;
  public static final Type TYPE = Sys.loadType(typeClass==null?(typeClass=classForName("com.tridium.provisioningNiagara.ui.station.BProvisioningStationDirector")):typeClass);

  /**
   * Invoking the action runs doMarkStartFieldDirty through the framework's action dispatch, so a
   * link from a check box can reach it.
   */
  public void markStartFieldDirty()                     { invoke(markStartFieldDirty, null, null); }
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////      
// Constructor      
////////////////////////////////////////////////////////////////    
  
  public BProvisioningStationDirector()
  {
    // Automatic registration is turned off because doLoadValue registers on the proxy itself.
    autoRegisterForComponentEvents = false;
    
    BScrollPane scrollPane = new BScrollPane();
              
    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground());
    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
        
    BEdgePane titlePane = new BEdgePane(); 
    
    // One task listener is shared by the Stop, Kill and Save commands.
    taskListener = new DaemonSessionTaskHandler(this);

    // The output pane is shared by the Start, Restart, Clear and Pause commands, and its editor
    // serves as the view's transfer widget.
    outputPane = new BStationProxyOutputPane(1, 1);
    
    titlePane.setCenter(outputPane);
    setTransferWidget(outputPane.getEditor());

    BGridPane stationGrid = new BGridPane(1);
    stationGrid.setValign(BValign.top);
    stationGrid.setColumnAlign(BHalign.fill);
    stationGrid.setRowGap(4);

    BAbstractButton button;
    // Each command is kept in a field so doLoadValue can bind it to the proxy and
    // checkEnabledStates can refresh it.
    stationGrid.add(null, button = new BButton(startCommand = new StartCommand(this, outputPane)));       // Start
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BButton(stopCommand = new StopCommand(this, taskListener)));        // Stop
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BButton(restartCommand = new RestartCommand(this, outputPane)));     // Restart
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BButton(rebootCommand = new RebootCommand(this), true, false));     // Reboot
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BButton(killCommand = new KillCommand(this, taskListener)));       // Kill
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BButton(dumpThreadCommand = new DumpThreadCommand(this)));// Dump JVM
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BButton(saveCommand = new SaveCommand(this, taskListener)));      // Save
    button.setPadding(BInsets.make(2, 2, 2, 2));
    button.setPadding(BInsets.make(2, 2, 2, 2));
                                                                                                                          
    
    // An empty box acts as a vertical spacer between the station commands and the output commands.
    stationGrid.add(null, new BBox(0, 10));
    
    stationGrid.add(null, button = new BButton(clearOutputCommand = new ClearOutputCommand(this, outputPane)));    // Clear
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BToggleButton()); 
    // The pause command needs the toggle button, so it is created after the button is added and
    // then attached with setCommand.
    pauseOutputCommand = new PauseOutputCommand(button, outputPane); 
    button.setCommand(pauseOutputCommand, true, false);    // Pause 
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BButton(outputDialogCommand = new OutputDialogCommand(this))); // Dialog
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, button = new BButton(streamCommand = new StreamOutputCommand(this))); //Stream
    button.setPadding(BInsets.make(2, 2, 2, 2));
    stationGrid.add(null, new BBox(0, 10));
    button.setPadding(BInsets.make(2, 2, 2, 2));

    stationGrid.computePreferredSize();
    
    // The command column sits in a padded border pane to the right of the output pane.
    titlePane.setRight(new BBorderPane(stationGrid, 0, 0, 0, 3));

    scrollPane.setContent(titlePane);
    
    BGridPane infoGrid = new BGridPane(2);
    infoGrid.setHalign(BHalign.left);

    LabelUtil.addLabelWidgetPair(infoGrid, LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.station.label"), nameLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(infoGrid, LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.status.label"), statusLabel = new BLabel());
    LabelUtil.addLabelWidgetPair(infoGrid, LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.autoStart.label"), autoStartCheckBox = new BCheckBox(getLexicon().getText("ProvisioningStationDirector.autoStart.checkBox")));
    LabelUtil.addLabelWidgetPair(infoGrid, LexiconText.make("provisioningNiagara", "ProvisioningStationDirector.autoRestart.label"), autoRestartCheckBox = new BCheckBox(getLexicon().getText("ProvisioningStationDirector.autoRestart.checkBox")));
    // Any click on either check box fires markStartFieldDirty, which flags the view as modified so
    // it can be saved.
    linkTo(null, autoStartCheckBox, BCheckBox.actionPerformed, markStartFieldDirty);
    linkTo(null, autoRestartCheckBox, BCheckBox.actionPerformed, markStartFieldDirty);
    
    buttons = new BButtonPane();

    // Full content: the info grid on top, the workbench buttons at the bottom and the scroll pane
    // with output and commands in the center.
    upContent = new BBorderPane(
        new BEdgePane(
            new BBorderPane(infoGrid, BInsets.make(4,5,4,5)), 
            new BBorderPane(buttons, BInsets.make(4,5,4,5)), null, null, scrollPane), BBorder.inset, BInsets.make(0,0,0,0));
    
    // The placeholder is shown before any value loads and whenever checkContent finds the proxy
    // unusable.
    downContent = new BLabel(getLexicon().getText("ProvisioningStationDirector.proxyDown"));
  
    setContent(downContent);
    

  }     

////////////////////////////////////////////////////////////////      
// BWbComponentView      
////////////////////////////////////////////////////////////////      
   
  protected void doLoadValue(BObject object, Context context) throws Exception      
  { 
    // An exception is printed and then rethrown, so the caller still sees the load fail.
    try 
    {
      // The loaded value must be a BStationProxy; any other type fails this cast.
      BStationProxy stationProxy = (BStationProxy) object;
    
      registerForComponentEvents(stationProxy, 1);
    
      // The pane is cleared first so a reload does not add the workbench buttons twice.
      buttons.removeAll();
      buttons.addWorkbenchButtons(this);
    
      startCommand.loadStation(stationProxy);
      stopCommand.loadStation(stationProxy);
      restartCommand.loadStation(stationProxy);
      rebootCommand.loadStation(stationProxy);
      killCommand.loadStation(stationProxy);
      dumpThreadCommand.loadStation(stationProxy);
      outputDialogCommand.loadStation(stationProxy);
      streamCommand.loadStation(stationProxy);
      saveCommand.loadStation(stationProxy);
    
      nameLabel.setText(stationProxy.getStationDisplayName());
      statusLabel.setText(stationProxy.getStationStatus().toString());
      autoStartCheckBox.setSelected(stationProxy.getIsAutoStart());
      autoRestartCheckBox.setSelected(stationProxy.getIsAutoRestart());

      outputPane.loadStation(stationProxy);
    
      // Enablement and content are checked only after the output pane is loaded, because
      // checkEnabledStates reads the station through outputPane.getStation().
      checkEnabledStates();
      checkContent();
    
      // The flag is cleared last so the freshly loaded check box values count as unchanged.
      startFieldDirty = false;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw e;
    }
  }    
  
  /**
   * Shows the full content only when the proxy is not down, not in fault, not disabled and its
   * station status is not unknown. For example, a proxy that is up but whose status is still
   * unknown gets the placeholder.
   */
  protected void checkContent()
  {
    BStationProxy proxy = (BStationProxy)getCurrentValue();

    if(proxy.isDown() || proxy.isFault() || proxy.isDisabled() || proxy.getStationStatus() == BStationStatus.unknown)
    {
      setContent(downContent);
    }
    else
    {
      setContent(upContent);
    }
  }


  
  /**
   * Writes both check box values to the proxy and applies them only if the user changed one since
   * the last load or save. Either way the same proxy is returned.
   */
  protected BObject doSaveValue(BObject object, Context context) throws Exception  
  
  {
    BStationProxy proxy = (BStationProxy) object;

    if(startFieldDirty)
    {
      proxy.setIsAutoStart(autoStartCheckBox.isSelected());

      proxy.setIsAutoRestart(autoRestartCheckBox.isSelected());

      // Make the information take effect on the station proxy
      proxy.updateStartSettings();

      // The flag is cleared after updateStartSettings, so a later save without new edits does not
      // write again.
      startFieldDirty = false;
    }

    return proxy;                                                                                          
  }

////////////////////////////////////////////////////////////////      
// Actions      
////////////////////////////////////////////////////////////////   

  public void deactivated()
  {
    super.deactivated();

    // The output pane is deactivated along with the view.
    outputPane.deactivated();
  }

////////////////////////////////////////////////////////////////      
// Events      
////////////////////////////////////////////////////////////////      

  public void handleComponentEvent(BComponentEvent event)    
  {        
    // Events are ignored while the modified state is locked.
    if (isModifiedStateLocked()) return;
      
    if (event.getSourceComponent() instanceof BStationProxy)
    {                                
      // Only events whose id is 0 are handled.
      if (event.getId() == 0)    
      {
        if (event.getSlot() == BStationProxy.isAutoStart)
        {
          // The lock keeps this programmatic change from reaching doMarkStartFieldDirty, so a
          // change made on the proxy does not mark the view modified.
          lockModifiedState();
          autoStartCheckBox.setSelected(((BBoolean)event.getValue()).getBoolean());
          unlockModifiedState();
        }
        else if (event.getSlot() == BStationProxy.isAutoRestart)
        {
          lockModifiedState();
          autoRestartCheckBox.setSelected(((BBoolean)event.getValue()).getBoolean());
          unlockModifiedState();
        }
        else if (event.getSlot() == BStationProxy.status)
          checkContent();
        else if(event.getSlot() == BStationProxy.stationStatus)
        {
          // The label takes the new value's text, and checkContent then decides which content to
          // show.
          statusLabel.setText(event.getValue().toString());
          checkContent();
        }

        // Enablement is refreshed after every handled event from the proxy, whichever slot
        // changed.
        checkEnabledStates();
      }
    }                           
  }
  
   
////////////////////////////////////////////////////////////////      
// Support      
////////////////////////////////////////////////////////////////     

  private void checkEnabledStates()
  {
    startCommand.checkEnabled(); 
    stopCommand.checkEnabled();
    restartCommand.checkEnabled();
    rebootCommand.checkEnabled();
    killCommand.checkEnabled();
    dumpThreadCommand.checkEnabled();
    outputDialogCommand.checkEnabled(); 
    streamCommand.checkEnabled(); 
    saveCommand.checkEnabled();
    clearOutputCommand.checkEnabled();
    pauseOutputCommand.checkEnabled();

    // Both check boxes stay disabled while the station status is unknown.
    autoStartCheckBox.setEnabled(outputPane.getStation().getStationStatus() != BStationStatus.unknown);
    autoRestartCheckBox.setEnabled(outputPane.getStation().getStationStatus() != BStationStatus.unknown);
  }

  /**
   * Body of the markStartFieldDirty action. While the modified state is locked the call does
   * nothing, so only unlocked changes such as user clicks set the flag and mark the view modified.
   */
  public void doMarkStartFieldDirty()
  {
    if(!isModifiedStateLocked())
    {
      startFieldDirty = true;
      invoke(setModified, null, null);
    }
  } 
  
  public BIcon getIcon() { return ICON; }

  private BLabel nameLabel; 
  private BLabel statusLabel; 
  private BCheckBox autoStartCheckBox; 
  private BCheckBox autoRestartCheckBox; 
   
  private BStationProxyOutputPane outputPane;  

  private StartCommand startCommand;                                                                                  
  private StopCommand stopCommand;                                  
  private RestartCommand restartCommand;
  private RebootCommand rebootCommand;
  private KillCommand killCommand;
  private ClearOutputCommand clearOutputCommand;
  private DumpThreadCommand dumpThreadCommand;
  private OutputDialogCommand outputDialogCommand;
  private StreamOutputCommand streamCommand;
  private PauseOutputCommand pauseOutputCommand;
  private SaveCommand saveCommand;

  private BButtonPane buttons;

  private BWidget downContent;
  private BWidget upContent;

  private DaemonSessionTaskListener taskListener;

  /**
   * True from a user toggle until the next load or save.
   */
  private boolean startFieldDirty = false;


  
////////////////////////////////////////////////////////////////      
// Attributes      
////////////////////////////////////////////////////////////////      

  public static BIcon ICON = BIcon.std("computer.png");         



  /**
   * Turns ClassNotFoundException into NoClassDefFoundError so the lookup can run inside the static
   * TYPE initializer.
   */
  static Class classForName(String typeName)
   { 
    try { return Class.forName(typeName); }
    catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }  

}
