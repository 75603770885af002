// Stand-in for the Niagara framework's QnxUserNameController: accepts user names a QNX host allows.
package com.tridium.platDaemon.ui.acctmgt;

import com.tridium.ui.util.ValidatingTextController;

public class QnxUserNameController extends ValidatingTextController
{
  protected boolean valid(String s) { return s.matches("[a-z_][a-z0-9_-]{0,31}"); }
}
