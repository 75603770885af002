// Stand-in for the Niagara framework's BInputStreamPane: a text pane that reads an input stream on a watcher thread and appends what it reads.
package com.tridium.platform.ui.util;

import java.io.InputStream;
import javax.baja.sys.*;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.text.BTextEditor;

public abstract class BInputStreamPane extends BPane
{
  public BInputStreamPane() { this(25, 80); }
  /** rows, columns: the text area's size (it grows with its pane); the text keeps its last 100000 chars. */
  public BInputStreamPane(int rows, int columns) { this.maxChars = 100000; add("editor", editor); }

  protected abstract InputStream getInputStream();

  /** Reads the stream until it ends or the pane stops watching. */
  public class OutputWatcher extends Thread
  {
    public OutputWatcher() { super("InputStreamPane"); setDaemon(true); }
    public void run()
    {
      // read the bytes themselves: a following stream answers 0 bytes while nothing new has come (a Reader would fail on that)
      try (InputStream in = getInputStream())
      {
        byte[] buf = new byte[4096];
        for (int n; watcher == this && (n = in.read(buf)) >= 0; ) if (n > 0 && watcher == this) append(new String(buf, 0, n, "UTF-8"));
      }
      catch (Exception e) { if (watcher == this) append(String.valueOf(e)); }
    }
  }

  public synchronized void load() { stopUpdates(); clearText(); startUpdates(new OutputWatcher()); }
  protected synchronized void startUpdates(OutputWatcher w) { watcher = w; w.start(); }
  public synchronized void stopUpdates() { watcher = null; }
  public void stop() { stopUpdates(); }
  public void deactivated() { stopUpdates(); }

  public synchronized void append(String s)
  {
    String t = editor.getText() + s;
    editor.setText(t.length() > maxChars ? t.substring(t.length() - maxChars) : t);
  }
  public String getText() { return editor.getText(); }
  public void clearText() { editor.setText(""); }
  public void setBufferTime(int ms) {}
  public BTextEditor getEditor() { return editor; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInputStreamPane.class);
  private final BTextEditor editor = new BTextEditor();
  private volatile OutputWatcher watcher;
  private int maxChars;
}
