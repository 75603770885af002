// Stand-in for the Niagara framework's ValidatingTextController: a text controller that accepts only text its valid() accepts.
package com.tridium.ui.util;

import javax.baja.ui.text.TextController;

public abstract class ValidatingTextController extends TextController
{
  protected abstract boolean valid(String text);
  public boolean isValid(String text) { return valid(text); }
}
