// Stand-in for the Niagara framework's LocalizableRuntimeException: an exception whose message is a lexicon key.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableRuntimeException extends BajaRuntimeException
{
  public LocalizableRuntimeException(String module, String key, Object[] args) { this(module, key, args, null); }
  public LocalizableRuntimeException(String module, String key, Object[] args, Throwable cause)
  {
    super(args == null ? Lexicon.make(module).getText(key) : Lexicon.make(module).getText(key, args), cause);
    this.module = module;
    this.key = key;
    this.args = args;
  }

  public String getModule() { return module; }
  public String getKey() { return key; }

  private final String module;
  private final String key;
  private final Object[] args;
}
