// Stand-in for the Niagara framework's TextModel: the lines of a text editor.
package javax.baja.ui.text;

public class TextModel
{
  public TextModel(BTextEditor editor) { this.editor = editor; }
  public Position getEndPosition()
  {
    String[] lines = editor.getText().split("\n", -1);
    return new Position(lines.length - 1, lines[lines.length - 1].length());
  }
  public String getText() { return editor.getText(); }
  private final BTextEditor editor;
}
