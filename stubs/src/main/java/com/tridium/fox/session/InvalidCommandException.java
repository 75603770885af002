// Stand-in for the Niagara framework's InvalidCommandException: a channel was asked for a command it does not know.
package com.tridium.fox.session;

public class InvalidCommandException extends Exception
{
  public InvalidCommandException(String command)
  {
    super("Invalid fox command: " + command);
  }
}
