// Stand-in for the Niagara framework's BTextEditor: a multi-line text editor: keeps its text, caret and selection.
package javax.baja.ui.text;

import javax.baja.sys.*;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;

public class BTextEditor extends BTransferWidget
{
  public static final Topic textModified = newTopic(0);
  public static final Topic caretModified = newTopic(0);
  public BTextEditor() {}
  public BTextEditor(String text, boolean editable) { this.text = text; this.editable = editable; }
  public String getText() { return text; }
  public void setText(String t) { text = t == null ? "" : t; fire(textModified, null, null); }
  /**
   * Ignores the parser, so no text is coloured, while Niagara's editor uses its parser for syntax
   * colouring.
   */
  public void setParser(Object parser) {}
  public TextModel getModel() { return model; }
  public TextSelection getSelection() { return selection; }
  public void moveCaretPosition(Position p) { caret = p; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditor.class);
  private String text = "";
  private boolean editable = true;
  private final TextModel model = new TextModel(this);
  private final TextSelection selection = new TextSelection();
  private Position caret = new Position(0, 0);
  public CommandArtifact doFind() { return null; }
  public CommandArtifact doFindNext() { return null; }
  public CommandArtifact doFindPrev() { return null; }
  public CommandArtifact doReplace() { return null; }
  public CommandArtifact doGoto() { return null; }
}
