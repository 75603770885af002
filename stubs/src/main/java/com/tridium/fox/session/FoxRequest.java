// Stand-in for the Niagara framework's FoxRequest: a fox message that asks a channel's server side to run a command.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

public class FoxRequest extends FoxMessage
{
  public FoxRequest(String command)
  {
    this.command = command.intern();
  }

  public final String command;
}
