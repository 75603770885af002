// Stand-in for the Niagara framework's ExtPathFilter: accepts file paths with one extension.
package com.tridium.platform.ui.util;

import javax.baja.file.FilePath;

public class ExtPathFilter implements IFilePathFilter
{
  public ExtPathFilter(String ext) { this.ext = ext; }
  public boolean accept(FilePath path) { return path.getName().toLowerCase().endsWith("." + ext.toLowerCase()); }
  private final String ext;
}
