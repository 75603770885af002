// Stand-in for the Niagara framework's BIDirectory: a file that is a folder of files.
package javax.baja.file;

public interface BIDirectory
  extends BIFile
{
  BIFile[] listFiles();
}
