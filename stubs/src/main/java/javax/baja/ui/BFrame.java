// Stand-in for the Niagara framework's BFrame: a top-level window.
package javax.baja.ui;

import javax.baja.sys.*;

public class BFrame extends BWidgetShell
{
  public BFrame() {}
  public BFrame(String title) { this.title = title; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public void open() { open = true; frames.add(this); }
  public void close() { open = false; frames.remove(this); }
  /** The windows open now, oldest first (the stand-in user finds a window a command opened here). */
  public static java.util.List<BFrame> openFrames() { return new java.util.ArrayList<>(frames); }
  private static final java.util.List<BFrame> frames = new java.util.concurrent.CopyOnWriteArrayList<>();
  public boolean isOpen() { return open; }
  public void setScreenBounds(double x, double y, double w, double h) {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrame.class);
  private String title;
  private boolean open;
  public void setIconImage(javax.baja.gx.BImage i) {}
  public void setPreferredSize(double w, double h) {}
  public void setBoundsCenteredOn(javax.baja.gx.RectGeom r) {}
  public javax.baja.gx.IRectGeom getScreenBounds() { return new javax.baja.gx.RectGeom(0, 0, 800, 600); }
}
