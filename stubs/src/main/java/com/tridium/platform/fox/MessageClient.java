// Stand-in for the Niagara framework's MessageClient: takes the fox messages of a circuit that are meant for it.
package com.tridium.platform.fox;

import com.tridium.fox.message.FoxMessage;

public interface MessageClient
{
  /** True when the message was this client's and has been handled. */
  boolean handleMessage(FoxMessage msg);

  void close();
}
