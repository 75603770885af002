// Stand-in for the Niagara framework's BFileSystem: this station's file space ("file:" ords) over the real folders of
// its station home (^), protected station home (^^), Niagara home (!) and user home (~).
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.OrdScheme;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileSystem
  extends BFileSpace
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  private BFileSystem()
  {
    super("file", BLocalHost.INSTANCE);
  }

  /**
   * "^a" is in Sys.getStationHome(), "^^a" in the protected station home (the station's folder under
   * "protected/stations" of the user home), "!a" in Sys.getNiagaraHome(), "~a" in Sys.getNiagaraUserHome(),
   * "/a" is the machine's path, a relative path is in the station home. A path may not climb out of its home.
   */
  protected File toLocalFile(FilePath path) throws IOException
  {
    if (path.depth() > 0 && path.nameAt(0).equals("..")) throw new IOException("path leaves its home: " + path.getBody());
    File root;
    switch (path.getAuthority())
    {
      case "^^": root = new File(Sys.getNiagaraUserHome(), "protected/stations/" + Sys.getStationHome().getName()); break;
      case "!": root = Sys.getNiagaraHome(); break;
      case "~": root = Sys.getNiagaraUserHome(); break;
      case "/": root = new File("/"); break;
      default: root = Sys.getStationHome(); break;
    }
    File f = root;
    for (int i = 0; i < path.depth(); i++) f = new File(f, path.nameAt(i));
    return f;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSystem.class);

  // "file:" resolves in the file space it is based on, else in this station's: "file:" alone is the space itself,
  // "file:<path>" the file or folder at that path (UnresolvedException when there is none).
  static
  {
    OrdScheme.register("file", (base, body) ->
    {
      BFileSpace space = base instanceof BFileSpace ? (BFileSpace)base : INSTANCE;
      if (body.trim().isEmpty()) return space;
      BIFile file = space.findFile(new FilePath(body));
      if (file == null) throw new UnresolvedException("file:" + body);
      return (javax.baja.sys.BObject)file;
    });
  }
}
