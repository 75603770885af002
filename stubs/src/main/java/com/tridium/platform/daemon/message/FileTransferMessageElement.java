// Stand-in for the Niagara framework's FileTransferMessageElement: one file a FileTransferMessage puts on the host.
package com.tridium.platform.daemon.message;

public abstract class FileTransferMessageElement
{
  /** Host path of the file, "!"-relative (niagara home). */
  public abstract String getFilePath();

  public abstract byte[] getBytes() throws Exception;
}
