// Stand-in for the Niagara framework's BAbstractFile: a BIFile that hands every operation to its store.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractFile
  extends BObject
  implements BIFile
{
  protected BAbstractFile(BIFileStore store)
  {
    this.store = store;
  }

  /** A file type's own instance (Type.getInstance()), over no file. */
  protected BAbstractFile()
  {
    this(null);
  }

  public BIFileStore getStore() { return store; }

  public BFileSpace getFileSpace() { return store.getFileSpace(); }

  public FilePath getFilePath() { return store.getFilePath(); }

  public String getFileName() { return store.getFileName(); }

  public String getExtension() { return store.getExtension(); }

  public boolean isDirectory() { return store.isDirectory(); }

  public long getSize() { return store.getSize(); }

  public BAbsTime getLastModified() { return store.getLastModified(); }

  public InputStream getInputStream() throws IOException { return store.getInputStream(); }

  public OutputStream getOutputStream() throws IOException { return store.getOutputStream(); }

  public void delete() throws IOException { store.delete(); }

  public BOrd getOrdInSession() { return BOrd.make(getFilePath().toString()); }

  /** The ord from the root: "local:|file:..." for this machine's files, else the ord in the file's session. */
  public BOrd getNavOrd()
  {
    return getFileSpace().getSession() instanceof BLocalHost ? BOrd.make("local:|" + getFilePath()) : getOrdInSession();
  }

  public BIFile getNavParent()
  {
    FilePath parent = getFilePath().getParent();
    try { return parent == null ? null : getFileSpace().findFile(parent); }
    catch (java.io.IOException e) { return null; }
  }

  public boolean equals(Object o)
  {
    return o instanceof BIFile && ((BIFile)o).getFileSpace().equals(getFileSpace()) && ((BIFile)o).getFilePath().equals(getFilePath());
  }

  public int hashCode() { return getFilePath().hashCode(); }

  public String toString() { return getFilePath().getBody(); }

  public static final Type TYPE = Sys.loadType(BAbstractFile.class);

  private final BIFileStore store;
}
