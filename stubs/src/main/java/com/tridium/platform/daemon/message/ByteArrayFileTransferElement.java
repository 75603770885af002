// Stand-in for the Niagara framework's ByteArrayFileTransferElement: a file to put on the host, given as bytes.
package com.tridium.platform.daemon.message;

import javax.baja.file.FilePath;

import com.tridium.platform.daemon.BDaemonFileSpace;

public class ByteArrayFileTransferElement extends FileTransferMessageElement
{
  public ByteArrayFileTransferElement(String filePath, byte[] bytes, BDaemonFileSpace space)
  {
    this.filePath = filePath;
    this.bytes = bytes.clone();
    this.space = space;
  }

  public ByteArrayFileTransferElement(FilePath filePath, byte[] bytes, BDaemonFileSpace space)
  {
    this(filePath.getBody(), bytes, space);
  }

  public String getFilePath() { return filePath; }
  public byte[] getBytes() { return bytes.clone(); }
  public BDaemonFileSpace getFileSpace() { return space; }

  private final String filePath;
  private final byte[] bytes;
  private final BDaemonFileSpace space;
}
