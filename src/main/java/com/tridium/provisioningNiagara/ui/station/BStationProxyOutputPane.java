/*
 * Text pane that streams a station proxy's output and can copy what it shows into a file.
 * loadStation reloads the pane when a different proxy is given, and getInputStream asks that proxy
 * for its output stream. When a capture path is set before updates start, startUpdates opens a
 * writer on it. append then mirrors each chunk to it, and stopUpdates flushes and closes it.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.ui.util.BInputStreamPane;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationProxyOutputPane
 * 
 * Allows for reading output of a station
 */
public class BStationProxyOutputPane
  extends BInputStreamPane
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  public BStationProxyOutputPane()
  {
    // Each constructor ends by setting the buffer time to -1, so a bufferTime handed to the
    // superclass is overridden afterwards.
    setBufferTime(-1);
  }
  
  public BStationProxyOutputPane(int maxChars, int bufferTime)
  {
    super(maxChars, bufferTime);
    setBufferTime(-1);
  }
  
  /**
   * 
   * @param maxChars
   * @param bufferTime
   * @param updatesOnly True results in call to getStationOutput(true, true)
   */
  public BStationProxyOutputPane(int maxChars, int bufferTime, boolean updatesOnly)
  {
    super(maxChars, bufferTime);
    setBufferTime(-1);
    this.updatesOnly = updatesOnly;
  }
  ////////////////////////////////////////////////////////////////
  // BInputStreamPane
  ////////////////////////////////////////////////////////////////
  
  /**
   * @inheritDoc
   */
  protected InputStream getInputStream()
  {
    try
    {
      // The first argument is true on every call; the second follows updatesOnly, which stays
      // false unless the three-argument constructor set it.
      return station.getStationOutput(true, updatesOnly);
    }
    catch(RuntimeException re)
    {
      // Runtime exceptions pass through unchanged, while checked ones are wrapped in
      // BajaRuntimeException, since this method declares no checked exceptions.
      throw re;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
////////////////////////////////////////////////////////////////
// BAbstractOutputPane
////////////////////////////////////////////////////////////////
  public void loadStation(BStationProxy station)
  {
    BStationProxy oldStation = this.station;
    this.station = station;
    // Compares references, so loading the same proxy again does not restart the stream, while a
    // different proxy, or null after a station, triggers load().
    if (oldStation != this.station)
    {
      load();
    }
  }

////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////  
  
  /**
   * Sets the FilePath for capturing the output of a station
   * provided with this namespace to the passed-in filePath.
   * 
   * @param filePath
   */
  public void setCapturePath(FilePath filePath)
  {
    this.capturePath = filePath;
  }
  
  protected synchronized void startUpdates(OutputWatcher watcher)
  {
    if(capturePath != null)
    {
      try
      {
        // The file is opened anew each time updates start, through a buffered writer using the
        // platform's default charset.
        captureWriter = new BufferedWriter(new OutputStreamWriter(BFileSystem.INSTANCE.makeFile(
          capturePath).getOutputStream()));
      }
      catch(Exception e)
      {
        e.printStackTrace();
        // A capture file that cannot be opened aborts startUpdates before the superclass begins
        // updates.
        throw new BajaRuntimeException(e);
      }
    }
    super.startUpdates(watcher);
  }
  
  public void append(final String s)
  {
    super.append(s);
    if(captureWriter != null)
    {
      try
      {
        captureWriter.write(s);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        try
        {
          captureWriter.close();
        }
        catch(Exception ce)
        {
          // ignore if can't close properly
        }
        // After a write error the capture is dropped for the rest of this run, while the pane
        // itself keeps showing text.
        captureWriter = null;
      }
    }
  }
  
  /**
   * @see #startUpdates()
   * @see #startUpdates(OutputWatcher)
   */
  public synchronized void stopUpdates()
  {
    // Superclass updates stop first, then a 600 ms pause lets threads still delivering output
    // finish their last append before the writer is flushed and closed.
    super.stopUpdates();
    try
    {
      // give lingering threads a chance to deal with last update
      Thread.sleep(600);
    }
    catch(Exception e)
    {
      // we don't care about sleep interruption here
    }
    if(captureWriter != null)
    {
      try
      {
        captureWriter.flush();
        captureWriter.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      captureWriter = null;
    }
  }
  
  /**
   * 
   * @return station The loaded station
   */
  public BStationProxy getStation()
  {
    return station;
  }
  
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  private BStationProxy station = null;

  private boolean updatesOnly = false;
  
  private FilePath capturePath = null;
  private Writer captureWriter = null;
 
////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationProxyOutputPane.class);
}
