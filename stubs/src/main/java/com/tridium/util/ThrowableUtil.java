// Stand-in for the Niagara framework's ThrowableUtil: prints a throwable's stack trace to a string.
package com.tridium.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtil
{
  private ThrowableUtil() {}

  public static String dumpToString(Throwable t)
  {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
