package com.tridium.provisioningNiagara.template;

import com.tridium.template.file.TemplateManager;

import javax.baja.file.BDirectory;
import javax.baja.naming.BOrd;

public class ProvisionTemplateManager extends TemplateManager
{
  /**
   * Returns the directory used to cache templates.<br>
   * Resolves the templateCache directory from local:|file:^templateCache.
   *
   * @return the directory used to cache templates.
   */
  protected BDirectory getTemplateDir()
  {
    // Resolved once and reused; after a failure the field stays null, so each later call retries
    // the lookup.
    if( templateDir == null )
    {
      BOrd templateOrd = BOrd.make("local:|file:^templateCache");
      try
      {
        // If the target is not a directory, the cast's exception is caught below and null is
        // returned.
        templateDir = (BDirectory)templateOrd.resolve().get();
      }
      // Object may not be defined, or object may not support FX interface, or ord may be invalid
      catch( Exception e )
      {
        // Null directory indicates failure.
        templateDir = null;
      }
    }
    return templateDir;
  }
}
