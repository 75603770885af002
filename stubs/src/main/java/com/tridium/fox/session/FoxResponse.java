// Stand-in for the Niagara framework's FoxResponse: the server side's answer to a FoxRequest, for the same command.
package com.tridium.fox.session;

import com.tridium.fox.message.FoxMessage;

public class FoxResponse extends FoxMessage
{
  public FoxResponse(FoxRequest request) {}
}
