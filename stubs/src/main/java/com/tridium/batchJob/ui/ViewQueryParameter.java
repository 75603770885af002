// Stand-in for the Niagara framework's ViewQueryParameter: a value written into (and read back from) a view query parameter.
package com.tridium.batchJob.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;

public final class ViewQueryParameter
{
  private ViewQueryParameter() {}

  /** The value's document, in URL-safe base 64 (no ';', ',', '=' or '&'). */
  public static String encode(BValue value) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ValueDocEncoder e = new ValueDocEncoder(out);
    e.encodeDocument(value);
    e.close();
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
  }

  public static BObject decode(String s) throws Exception
  {
    return new ValueDocDecoder(new ByteArrayInputStream(Base64.getUrlDecoder().decode(s.trim()))).decodeDocument();
  }
}
