// Stand-in for the Niagara framework's XmlResponseMessage: a daemon message whose answer is an XML document.
package com.tridium.platform.daemon.message;

public abstract class XmlResponseMessage extends DaemonMessage
{
}
