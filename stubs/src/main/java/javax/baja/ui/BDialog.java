// Stand-in for the Niagara framework's BDialog: a dialog; modal ones are answered by the stand-in user a test told beforehand (Cancel when told nothing).
package javax.baja.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import javax.baja.gx.BImage;
import javax.baja.sys.*;

public class BDialog extends BWidget
{
  public static final int OK = 1, CANCEL = 2, YES = 4, NO = 8, OK_CANCEL = OK | CANCEL, YES_NO = YES | NO, YES_NO_CANCEL = YES | NO | CANCEL;
  public static final BImage QUESTION_ICON = BImage.make("module://icons/x32/question.png");
  public static final BImage WARNING_ICON = BImage.make("module://icons/x32/warning.png");

  public BDialog() {}
  public BDialog(BWidget owner, String title) { this(owner, title, true); }
  public BDialog(BWidget owner, String title, boolean modal) { this(owner, title, modal, null); }
  public BDialog(BWidget owner, String title, boolean modal, BWidget content)
  {
    setOwner(owner);
    this.title = title;
    this.modal = modal;
    if (content != null) setContent(content);
  }

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public BWidget getContent() { return content; }
  public void setContent(BWidget content)
  {
    if (this.content != null && this.content.getParent() == this) remove(this.content);
    this.content = content;
    if (content != null && content.getParent() == null) add("content", content);
  }
  public boolean isOpen() { return open; }
  public void setBoundsCenteredOnOwner() {}

  /** Shows the dialog: the stand-in user acts on it (a Consumer a test set), else closes it as Cancel. */
  public void open()
  {
    open = true;
    Object a = answer(Consumer.class);
    if (a != null) ((Consumer<BDialog>)a).accept(this);
    open = false;
  }
  public void close() { open = false; }

////////////////////////////////////////////////////////////////
// Modal boxes
////////////////////////////////////////////////////////////////

  public static int open(BWidget owner, String title, Object content, int buttons) { return box(title, content, buttons); }
  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon) { return box(title, content, buttons); }
  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon, String details) { return box(title, content, buttons); }
  public static int confirm(BWidget owner, String title, Object content) { return box(title, content, YES_NO); }
  public static int confirm(BWidget owner, String title, Object content, int buttons) { return box(title, content, buttons); }
  public static void message(BWidget owner, String title, Object content) { box(title, content, OK); }
  public static void message(BWidget owner, String title, Object content, String details) { box(title, content, OK); }
  public static void message(BWidget owner, Object content) { box(null, content, OK); }
  public static void warning(BWidget owner, String title, Object content) { box(title, content, OK); }
  public static void warning(BWidget owner, Object content) { box(null, content, OK); }
  public static void error(BWidget owner, String title, Object content) { box(title, content, OK); }
  public static void error(BWidget owner, String title, Object content, Throwable e) { box(title, content + ": " + e, OK); }
  public static void error(BWidget owner, Object content) { box(null, content, OK); }
  public static void error(BWidget owner, Throwable e) { box(null, String.valueOf(e), OK); }

  /** A box the user closes with the button the test told, else Cancel (or No, or OK when it only has OK); a Consumer told first acts on a widget content. */
  private static int box(String title, Object content, int buttons)
  {
    shown.add((title == null ? "" : title + ": ") + (content instanceof BLabel ? ((BLabel)content).getText()
      : content instanceof javax.baja.ui.pane.BTextEditorPane ? ((javax.baja.ui.pane.BTextEditorPane)content).getEditor().getText()
      : String.valueOf(content)));
    if (content instanceof BWidget && ((BWidget)content).getParent() == null)
    {
      Object typing = answer(Consumer.class);   // the user fills the box's widgets, then presses a button
      if (typing != null) ((Consumer<BDialog>)typing).accept(new BDialog(null, title, true, (BWidget)content));
    }
    Integer a = (Integer)answer(Integer.class);
    if (a != null && (a & buttons) != 0) return a;
    if ((buttons & CANCEL) != 0) return CANCEL;
    return (buttons & NO) != 0 ? NO : OK;
  }

////////////////////////////////////////////////////////////////
// The stand-in user
////////////////////////////////////////////////////////////////

  /** Tells the stand-in user what to answer to the next modal questions, in order. */
  public static void user(Object... answers) { synchronized (queue) { queue.clear(); Collections.addAll(queue, answers); } }

  /** The user's next answer if it is of the given kind, else null (the user cancels). */
  public static Object answer(Class<?> kind)
  {
    synchronized (queue)
    {
      if (queue.isEmpty() || !kind.isInstance(queue.getFirst())) return null;
      return queue.removeFirst();
    }
  }

  /** The titles and texts of the boxes shown so far. */
  public static List<String> shown() { return shown; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDialog.class);
  private static final LinkedList<Object> queue = new LinkedList<>();
  private static final List<String> shown = Collections.synchronizedList(new ArrayList<>());
  private String title;
  private boolean modal;
  private boolean open;
  private BWidget content;
  public void setDefaultButton(BButton b) {}
  public void setResizable(boolean r) {}
}
