// Stand-in for the Niagara framework's UiLexicon: the bajaui module's lexicon.
package javax.baja.ui.util;

import javax.baja.util.Lexicon;

public final class UiLexicon
{
  public static final UiLexicon bajaui = new UiLexicon();
  public static Lexicon bajaui() { return Lexicon.make("bajaui"); }
  private UiLexicon() {}
  public String getText(String key) { return bajaui().getText(key); }
  public String getText(String key, Object[] args) { return bajaui().getText(key, args); }
}
