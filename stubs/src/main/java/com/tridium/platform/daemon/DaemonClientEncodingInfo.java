// Stand-in for the Niagara framework's DaemonClientEncodingInfo: makes the initializer that marks file transfers as passphrase-encoded.
package com.tridium.platform.daemon;

import java.util.Optional;
import java.util.function.Consumer;

import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.message.FileTransferMessage;

public final class DaemonClientEncodingInfo
{
  /**
   * An initializer for the file transfer messages of a session: it records the encoding the files were made with
   * (the host checks it against its system passphrase) and, when given, the passphrase the host is to take.
   */
  public static Consumer<FileTransferMessage> makeMessageInitializer(BDaemonSession session,
    Optional<PBEEncodingInfo> encoding, Optional<String> newSystemPassPhrase)
  {
    return m -> m.setEncoding(encoding.orElse(null), newSystemPassPhrase.orElse(null));
  }

  private DaemonClientEncodingInfo() {}
}
