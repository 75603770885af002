/*
 * Top-level window that shows a station proxy's output, with buttons to dump threads, pause or
 * resume output, clear it and close. If a capture path is given, it is shown above the output and
 * passed to the pane. Bounds come from saved options, or on first use are sized to 90% of the
 * screen and centered. close stops the pane and saves the bounds back before closing the frame.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.BButtonPane;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.ConnectException;

import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;

public class BStationProxyOutputDialog  
  extends BFrame  
{ 
////////////////////////////////////////////////////////////////      
// TYPE      
////////////////////////////////////////////////////////////////  
      
  public static final Type TYPE = Sys.loadType(BStationProxyOutputDialog.class);
  /**
   * Lexicon of this type's module, used for the title, icon and labels.
   */
  private static Lexicon lex = TYPE.getModule().getLexicon(); 

  public Type getType() { return TYPE; }   

////////////////////////////////////////////////////////////////      
// construction      
////////////////////////////////////////////////////////////////           

  public BStationProxyOutputDialog()
  { 
    // The window cannot be built without an owner and a station.
    throw new UnsupportedOperationException();
  }      

  /**
   * Delegates with a null capture path, so no capture label is shown.
   */
  public BStationProxyOutputDialog(BWidget owner, BStationProxy stationProxy) throws ConnectException, AuthenticationException { this(owner, stationProxy, null); }

	public BStationProxyOutputDialog(BWidget owner, BStationProxy stationProxy, FilePath capturePath) throws ConnectException, AuthenticationException    
  {           
    // The title is formatted with the proxy's display name.
    super(lex.getText("StationProxyOutputDialog.stationTitle", new Object[] { stationProxy.getDisplayName(null) }));

    outputPane = new BStationProxyOutputPane();

    setIconImage(BImage.make(lex.getText("StationProxyOutputDialog.icon")));    
    
    BWidget content = null;
    BButtonPane buttons = new BButtonPane();  

    // The dump thread command is bound to the owner widget and the proxy.
    buttons.add(new DumpThreadCommand(owner, stationProxy));

    BToggleButton pauseOutputButton = new BToggleButton();
    buttons.add(pauseOutputButton);
    // The pause command needs the toggle button, so it is built after the button exists and then
    // attached.
    pauseOutputCommand = new PauseOutputCommand(this, pauseOutputButton);
    pauseOutputButton.setCommand(pauseOutputCommand, true, false);

    // The clear command acts on this window's output pane.
    buttons.add(new ClearOutputCommand(owner, outputPane));
    buttons.add(new CloseCommand(this));
    
    BWidget outputWidget = null;

    if(capturePath == null)
    {
      outputWidget = outputPane;
    }
    else
    {
      // With a capture path, a label naming it sits in a row above the output pane.
      BFlowPane capturePathPane = new BFlowPane(BHalign.left);
      BLabel captureLabel = new BLabel(getLexicon().getText("StationProxyOutputDialog.capture", new Object[] { capturePath.getBody() }));
      capturePathPane.add("capture", captureLabel);

      outputWidget = new BEdgePane(new BBorderPane(capturePathPane, 0, 0, 5, 0), null, null, null, outputPane);
      // The pane also receives the path.
      outputPane.setCapturePath(capturePath);
    }

    content = new BEdgePane(
        null,
        new BBorderPane(buttons, 0, 10, 10, 10),
        null,
        null,
        new BBorderPane(outputWidget, 10, 10, 10, 10));
    
    setContent(content);
                                                                                                                                
    loadBounds();

    // set this after loading the bounds
    outputPane.loadStation(stationProxy);
  }       

////////////////////////////////////////////////////////////////      
// Bounds      
////////////////////////////////////////////////////////////////     

  private void loadBounds()
  {
    try
    {
      // Options are keyed by this type's name, the same key close saves under.
      BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
      BComponent bounds = (BComponent)options.get("bounds");

      // With no saved bounds, a 1920x1080 screen gives a preferred size of 1728x972 after int
      // truncation, which is then centered.
      if (bounds == null)
      {
        int w, h;
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        w = (int)(0.9 * size.getWidth());
        h = (int)(0.9 * size.getHeight());
        setPreferredSize(w, h);
        setBoundsCenteredOnScreen();
      }
      else
      {
        // Reads the x, y, width and height integers that close stored.
        setScreenBounds(bounds.getInt(bounds.getProperty("x")),
          bounds.getInt(bounds.getProperty("y")),
          bounds.getInt(bounds.getProperty("width")),
          bounds.getInt(bounds.getProperty("height")));
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public void setBoundsCenteredOnScreen()
  {
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    RectGeom screenRect = new RectGeom(0.0, 0.0, screenDim.width, screenDim.height);
    setBoundsCenteredOn(screenRect);
  }

  /**
   * The window size is the preferred size plus 8 in width and 27 in height, centered in r. For
   * example, a preferred 1728x972 in a 1920x1080 rectangle gives 1736x999 at x 92 and y 40.5.
   */
  public void setBoundsCenteredOn(RectGeom r)
  {
    computePreferredSize();
    double windowW = getPreferredWidth() + 8;
    double windowH = getPreferredHeight() + 27;
    double windowX = r.x + ((r.width - windowW) / 2);
    double windowY = r.y + ((r.height - windowH) / 2);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    double screenWidth = screenSize.width;
    double screenHeight = screenSize.height;

    // Right and bottom are clamped to the screen first, then left and top to zero, so a window
    // larger than the screen ends up at the origin.
    if (windowX + windowW > screenWidth) windowX = (screenWidth - windowW);
    if (windowY + windowH > screenHeight) windowY = (screenHeight - windowH);
    if (windowX < 0.0) windowX = 0.0;
    if (windowY < 0.0) windowY = 0.0;

    setScreenBounds(windowX, windowY, windowW, windowH);
  }
      
////////////////////////////////////////////////////////////////      
// Actions       
////////////////////////////////////////////////////////////////

  public void close()
  {
    try
    {
      // The pane is stopped before the bounds are saved.
      outputPane.stop();

      // Save the window size
      BOptions options = BOptions.load(getType().toString(), BOptions.TYPE);
      BFolder folder = new BFolder();

      // save the bounds
      IRectGeom b = getScreenBounds();
      // Bounds are truncated to integers, matching the getInt reads in loadBounds.
      folder.add("x", BInteger.make((int)b.x()));
      folder.add("y", BInteger.make((int)b.y()));
      folder.add("width", BInteger.make((int)b.width()));
      folder.add("height", BInteger.make((int)b.height()));
      // The first save adds the bounds folder and later saves replace it.
      if (options.get("bounds") == null) options.add("bounds", folder);
      else options.set("bounds", folder);

      options.save();
    }
    catch(Exception e){e.printStackTrace();}
    finally { super.close(); }
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void windowClosing(BWindowEvent event) { close(); }

////////////////////////////////////////////////////////////////      
// Attributes      
////////////////////////////////////////////////////////////////   
  
  private BStationProxyOutputPane outputPane;
  /**
   * Kept so the pause command is referenced by the window.
   */
  private ToggleCommand pauseOutputCommand;
     

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  private static class PauseOutputCommand extends ToggleCommand
  {
    /**
     * It is created with an empty label key because getLabel picks the text from the selection
     * state.
     */
    public PauseOutputCommand(BStationProxyOutputDialog dialog, BAbstractButton button)
    {
      super(button, TYPE.getModule(), "");
      this.dialog = dialog;
    }

    public String getLabel()
    {
      // While selected (paused) the label offers to load output again; otherwise it offers to
      // pause.
      if(isSelected())
        return dialog.getLexicon().getText("ProvisioningStationDirector.pauseOutputCommand.loadOutput.label");
      else
        return dialog.getLexicon().getText("ProvisioningStationDirector.pauseOutputCommand.pauseOutput.label");
    }

    public CommandArtifact doInvoke() throws Exception
    {
      try
      {
        ((BAbstractButton)getOwner()).setText(getLabel());

        // Selecting the toggle stops updates, and clearing it reloads the output.
        if(isSelected())
          dialog.outputPane.stopUpdates();
        else
          dialog.outputPane.load();
      }
      catch (Throwable t)
      {
        // Errors are reported through CommandUtil.error, and the command still returns null.
        CommandUtil.error(this, t);
      }

      return null;
    }


    private final BStationProxyOutputDialog dialog;
  }

    private static class CloseCommand extends Command
    {
        public CloseCommand(BStationProxyOutputDialog dialog)
        {
            super(dialog, TYPE.getModule(), "StationProxyOutputDialog.closeCommand");
            this.dialog = dialog;
        }

        public CommandArtifact doInvoke() throws Exception
        {
            try
            {
                // The pane is deactivated first, and close then runs in the finally block even if
                // that fails.
                dialog.outputPane.deactivated();
            }
            catch (Throwable t)
            {
                CommandUtil.error(this, t);
            }
            finally { dialog.close();  }

            return null;

        }

        /**
         * The window whose pane this command deactivates and which it then closes.
         */
        private final BStationProxyOutputDialog dialog;
    }
  
}
