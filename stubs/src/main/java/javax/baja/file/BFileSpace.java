// Stand-in for the Niagara framework's BFileSpace: a space of files named by FilePath, kept as real files on this machine.
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import javax.baja.naming.BISession;
import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A file space maps each FilePath to a java.io.File (subclasses say where each authority lives) and wraps the
 * file in the BIFile class of its kind: a folder is a BDirectory, a file the type the registry names for its
 * extension (".license" BLicenseFile, ".bog" BBogFile, ...), else a BDataFile.
 */
public abstract class BFileSpace
  extends BSpace
{
  protected BFileSpace(String name, BISession session)
  {
    super(name);
    this.session = session;
  }

  /** The session the space belongs to. */
  public BISession getSession() { return session; }

  /** The local file of a path; IOException when the path has no place in this space. */
  protected abstract File toLocalFile(FilePath path) throws IOException;

  /** The store of a path; a subclass may keep its files in another kind of store. */
  protected BIFileStore makeStore(FilePath path) throws IOException
  {
    return new BLocalFileStore(this, path, toLocalFile(path));
  }

  /** The file or folder at the path, or null when there is none. */
  public BIFile findFile(FilePath path) throws IOException
  {
    BIFileStore store = makeStore(path);
    return store.exists() ? makeFile(store) : null;
  }

  /** The file at the path: the existing one, else a new empty file (its parent folders made). */
  public BIFile makeFile(FilePath path) throws IOException
  {
    BIFileStore store = makeStore(path);
    if (!store.exists()) store.getOutputStream().close();
    return makeFile(store);
  }

  /** The folder at the path, made with its parents when missing. */
  public BDirectory makeDir(FilePath path) throws IOException
  {
    BIFileStore store = makeStore(path);
    if (!store.exists())
    {
      File f = toLocalFile(path);
      if (!f.mkdirs() && !f.isDirectory()) throw new IOException("cannot make folder " + path.getBody());
    }
    if (!store.isDirectory()) throw new IOException("not a folder: " + path.getBody());
    return new BDirectory(store);
  }

  /** The files and folders in the folder at the path, sorted by name. */
  public BIFile[] listFiles(FilePath dir) throws IOException
  {
    String[] names = toLocalFile(dir).list();
    if (names == null) return new BIFile[0];
    Arrays.sort(names);
    BIFile[] files = new BIFile[names.length];
    for (int i = 0; i < names.length; i++) files[i] = makeFile(makeStore(dir.merge(names[i])));
    return files;
  }

  /** Wraps a store in the BIFile class of its kind: a folder, else the registry's file type for its extension. */
  public BIFile makeFile(BIFileStore store)
  {
    if (store.isDirectory()) return new BDirectory(store);
    try
    {
      String spec = Sys.getRegistry().getFileTypeForExtension(store.getExtension()).toString();
      Constructor<?> c = Sys.getType(spec).getTypeClass().getConstructor(BIFileStore.class);
      return (BIFile)c.newInstance(store);
    }
    catch (ReflectiveOperationException | RuntimeException | LinkageError e)
    {
      // the file type's module is absent: the file stays a plain data file
      return new BDataFile(store);
    }
  }

  /** Spaces of the same kind, name and session hold the same files. */
  public boolean equals(Object o)
  {
    return o != null && o.getClass() == getClass() && ((BFileSpace)o).getSpaceName().equals(getSpaceName())
      && java.util.Objects.equals(((BFileSpace)o).session, session);
  }

  public int hashCode() { return getSpaceName().hashCode(); }

  public String toString() { return getSpaceName(); }

  public static final Type TYPE = Sys.loadType(BFileSpace.class);

  private final BISession session;
}
