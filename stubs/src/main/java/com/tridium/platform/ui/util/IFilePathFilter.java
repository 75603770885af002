// Stand-in for the Niagara framework's IFilePathFilter: accepts or refuses a file path.
package com.tridium.platform.ui.util;

import javax.baja.file.FilePath;

public interface IFilePathFilter
{
  boolean accept(FilePath path);
}
