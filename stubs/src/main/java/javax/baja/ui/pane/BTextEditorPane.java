// Stand-in for the Niagara framework's BTextEditorPane: a text editor in a scroll pane.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.text.BTextEditor;

public class BTextEditorPane extends BPane
{
  public BTextEditorPane() { this(new BTextEditor()); }
  public BTextEditorPane(BTextEditor editor) { this.editor = editor; child("editor", editor); }
  public BTextEditorPane(String text, int rows, int columns, boolean editable) { this(new BTextEditor(text, editable)); }
  public BTextEditor getEditor() { return editor; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditorPane.class);
  private final BTextEditor editor;
}
