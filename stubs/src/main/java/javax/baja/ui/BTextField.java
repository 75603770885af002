// Stand-in for the Niagara framework's BTextField: a one-line text editor: keeps its text and fires textModified on each set.
package javax.baja.ui;

import javax.baja.sys.*;

public class BTextField extends BWidget
{
  public static final Topic textModified = newTopic(0);
  public static final Topic actionPerformed = newTopic(0);
  public static final Topic focusEvent = newTopic(0);
  public BTextField() {}
  public BTextField(String text) { this.text = text; }
  public BTextField(String text, int columns, boolean editable) { this.text = text; this.editable = editable; }
  public String getText() { return text; }
  public void setText(String text) { this.text = text == null ? "" : text; fire(textModified, null, null); }
  public void setController(javax.baja.ui.text.TextController c) {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextField.class);
  private String text = "";
  private boolean editable = true;
}
