/*
 * Lets the user save a station's streamed output to a text file. The command stays disabled until
 * a station with a known status is loaded. When invoked, it asks for a txt save path and opens an
 * output dialog for that station and path. Worker copies bytes from an input stream to an output
 * stream on its own thread and shows the running size in a label. It stops at end of stream, on an
 * error or when stopWorker is called; CloseCommand calls stopWorker, and the volatile stopped flag
 * is shared between the threads.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platDaemon.ui.widget.BCreateFileDialog;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.baja.file.FilePath;
import javax.baja.platform.BStationStatus;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public class StreamOutputCommand
  extends Command
{
  private static Lexicon lex = Lexicon.make("provisioningNiagara");

  public StreamOutputCommand(BWidget owner)
  {
    super(owner, lex, "ProvisioningStationDirector.command.streamOutput");
    setEnabled(false);
  }

  public void loadStation(BStationProxy station)
  {
    this.station = station;
    checkEnabled();
  }

  /**
   * Reads station without a null check, so it must only be called after loadStation.
   */
  public void checkEnabled()
  {
    setEnabled(this.station.getStationStatus() != BStationStatus.unknown);
  }

  public CommandArtifact doInvoke()
  {

    try
    {
      FilePath path = BCreateFileDialog.getPath(getOwner(), null, lex.getText("ProvisioningStationDirector.command.streamOutput.saveAs.dlgTitle"),
        lex.getText("ProvisioningStationDirector.command.streamOutput.saveAs.dlgMessage"), null, "txt");
      // A null path opens no dialog, and the command returns null either way.
      if (path != null)
      {
        BStationProxyOutputDialog d = new BStationProxyOutputDialog(getOwner(), station, path);
        d.open();
      }
    }
    catch (Throwable e)
    {
      // Errors of any kind are reported through CommandUtil instead of being thrown to the caller.
      CommandUtil.error(this, e);
    }

    return null;
  }

  private BStationProxy station;

  public static class Worker extends Thread
  {
    public Worker(BWidget owner, BLabel label, String fileName, InputStream in, OutputStream out)
    {
      this.fileName = fileName;
      this.label = label;
      this.in = in;
      this.out = out;
    }

    public void run()
    {
      byte[] buf = new byte[1024];
      int len;
      long bytesSaved = 0L;

      // Shows zero bytes saved before the first read completes.
      label.setText(lex.getText("ProvisioningStationDirector.command.streamOutput.saving.dlgMessage",
        new Object[]{
          fileName,
          DaemonFileUtil.fileSize(bytesSaved)}));

      /* On SOX, we look for no bytes and an exception.
       * On the daemon, we look for zero bytes and a negative count
       */
      try
      {
        while (!this.stopped)
        {
          try
          {
            len = in.read(buf, 0, buf.length);

            if (len > 0)
              bytesSaved += len;
            label.setText(lex.getText("ProvisioningStationDirector.command.streamOutput.saving.dlgMessage",
              new Object[]{fileName,
                DaemonFileUtil.fileSize(bytesSaved)}));
          }
          catch (NullPointerException e)
          {
            // Turns a NullPointerException from the read into an IOException, so the outer handler
            // deals with it.
            throw new IOException();
          }
          catch (InterruptedIOException e)
          {
            // A timed-out read goes back to the stopped check without writing anything.
            continue;
          }
          // A negative count ends the loop, while a count of zero writes nothing and keeps
          // reading.
          if (!stopped && len >= 0)
          {
            out.write(buf, 0, len);
          }
          else
            break;

        }
      }
      catch (EOFException e)
      {
      }
      catch (IOException e)
      {
        if (!stopped)
          e.printStackTrace(System.out);
      }
      finally
      {
        // Cleanup runs on every exit, whether the loop ends normally or by an exception.
        stopWorker();
      }
    }

    public void stopWorker()
    {
      synchronized (this)
      {
        // The check and set happen under the lock, so cleanup runs once even if run's finally
        // block and CloseCommand both call this.
        if (stopped == true)
          return;

        stopped = true;
      }

      try
      {
        // Closing the input can make a blocked read in run throw; because stopped is already true,
        // that exception is not printed.
        in.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      try
      {
        out.flush();
        out.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      if (dialog != null)
        dialog.close();
    }

    public void setDialog(BDialog p)
    {
      dialog = p;
    }

    private BDialog dialog = null;
    private InputStream in;
    private OutputStream out;
    private String fileName;
    /**
     * Volatile so the copying thread sees a stop set from another thread.
     */
    private volatile boolean stopped = false;
    private BLabel label;
  }

  public static class CloseCommand
    extends DialogCommand
  {
    public CloseCommand(BWidget owner, Worker worker)
    {
      super(owner, 16, Lexicon.make("provisioningNiagara").getText("dialog.close"));
      this.worker = worker;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      worker.stopWorker();
      return null;
    }
    private Worker worker;
  }

}
