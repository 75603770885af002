// Stand-in for the Niagara framework's TimeFormat: formats a time with a Niagara pattern (YYYY YY MM DD HH mm ss).
package com.tridium.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import javax.baja.sys.BAbsTime;

public final class TimeFormat
{
  private TimeFormat() {}

  /** Formats with the facets' "timeFormat" pattern. */
  public static String format(BAbsTime time, javax.baja.sys.BFacets facets)
  {
    return format(time, facets.gets("timeFormat", "YYYY-MM-DD HH:mm:ss"));
  }

  public static String format(BAbsTime time, String pattern)
  {
    String java = pattern.replace("YYYY", "yyyy").replace("YY", "yy").replace("DD", "dd");
    return new SimpleDateFormat(java).format(new Date(time.getMillis()));
  }
}
