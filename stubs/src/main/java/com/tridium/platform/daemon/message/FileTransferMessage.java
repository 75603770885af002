// Stand-in for the Niagara framework's FileTransferMessage: writes files onto the host; passphrase-encoded files must match the host's system passphrase.
package com.tridium.platform.daemon.message;

import java.io.File;
import java.nio.file.Files;

import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.DaemonHost;

public class FileTransferMessage extends DaemonMessage
{
  public FileTransferMessage(FileTransferMessageElement[] elements) { this.elements = elements.clone(); }

  /** Marks the files as encoded with a passphrase; newPassPhrase (may be null) becomes the host's system passphrase. */
  public void setEncoding(PBEEncodingInfo encoding, String newPassPhrase)
  {
    this.encoding = encoding;
    this.newPassPhrase = newPassPhrase;
  }

  public String process(DaemonHost host) throws Exception
  {
    if (encoding != null && newPassPhrase == null && !encoding.matches(host.get("systemPassPhrase", "")))
      return error("files are encoded with another system passphrase");
    for (FileTransferMessageElement e : elements)
    {
      File f = host.resolve(e.getFilePath());
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), e.getBytes());
    }
    if (newPassPhrase != null) host.set("systemPassPhrase", newPassPhrase);
    return ok();
  }

  private final FileTransferMessageElement[] elements;
  private PBEEncodingInfo encoding;
  private String newPassPhrase;
}
