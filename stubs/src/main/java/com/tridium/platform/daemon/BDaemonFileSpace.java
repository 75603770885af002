// Stand-in for the Niagara framework's BDaemonFileSpace: the files of a daemon's host ("!" = its niagara home), kept in the host's folder.
package com.tridium.platform.daemon;

import java.io.File;
import java.io.IOException;

import javax.baja.file.BFileSpace;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDaemonFileSpace extends BFileSpace
{
  public BDaemonFileSpace(BDaemonSession session) { super("platform", session); }

  protected File toLocalFile(FilePath path) throws IOException
  {
    try { return ((BDaemonSession)getSession()).host().resolve(path.getBody()); }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e); }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonFileSpace.class);
}
