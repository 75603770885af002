// Stand-in for the Niagara framework's Lexicon: a module's localized texts, read from lexicon/<module>.lexicon
// (java.util.Properties form) on the class path.
package javax.baja.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.sys.Sys;

public final class Lexicon
{
  public static Lexicon make(String module) { return cache.computeIfAbsent(module, Lexicon::new); }
  public static Lexicon make(Class<?> cls) { return make(Sys.loadType(cls).getModuleName()); }
  public static Lexicon make(javax.baja.sys.BModule module) { return make(module.getModuleName()); }
  public static Lexicon make(javax.baja.sys.BModule module, javax.baja.sys.Context cx) { return make(module.getModuleName()); }

  private Lexicon(String module)
  {
    this.module = module;
    try (InputStream in = Lexicon.class.getClassLoader().getResourceAsStream("lexicon/" + module + ".lexicon"))
    {
      if (in != null) props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (java.io.IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public String getModuleName() { return module; }

  /** The text of the key, or null when the lexicon lacks it. */
  public String get(String key) { return props.getProperty(key); }
  public String get(String key, String def) { return props.getProperty(key, def); }

  public String getText(String key) { return props.getProperty(key, key); }
  public String getText(String key, String def) { return props.getProperty(key, def); }
  public String getText(String key, Object... args) { return format(getText(key), args); }
  public String getText(String key, Object arg) { return format(getText(key), new Object[] { arg }); }

  static String format(String pattern, Object[] args)
  {
    if (args == null || args.length == 0) return pattern;
    return new MessageFormat(pattern.replace("'", "''")).format(args);
  }

  private static final Map<String, Lexicon> cache = new ConcurrentHashMap<>();
  private final String module;
  private final Properties props = new Properties();
}
