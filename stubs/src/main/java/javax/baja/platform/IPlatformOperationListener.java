// Stand-in for the Niagara framework's IPlatformOperationListener: hears the progress messages of a platform operation and may cancel it.
package javax.baja.platform;

public interface IPlatformOperationListener extends ICancelHint
{
  /** A progress message of the running operation. */
  void message(String text);
}
