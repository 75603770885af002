// Stand-in for the Niagara framework's LexiconText: a lexicon key of a module, read when shown.
package javax.baja.util;

public final class LexiconText
{
  public static LexiconText make(String module, String key) { return new LexiconText(module, key); }
  public static LexiconText make(javax.baja.sys.Type type, String key) { return new LexiconText(type.getModuleName(), key); }
  private LexiconText(String module, String key) { this.module = module; this.key = key; }
  public String getText() { return Lexicon.make(module).getText(key); }
  public String toString() { return getText(); }
  private final String module, key;
}
