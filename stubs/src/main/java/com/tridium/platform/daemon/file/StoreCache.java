// Stand-in for the Niagara framework's StoreCache: file stores an install commit has opened, kept by path so each is read once.
package com.tridium.platform.daemon.file;

import java.util.HashMap;
import java.util.Map;

public class StoreCache
{
  public StoreCache() {}

  /** The cached bytes of a path, or null. */
  public byte[] get(String path) { return cache.get(path); }

  public void put(String path, byte[] bytes) { cache.put(path, bytes); }

  private final Map<String, byte[]> cache = new HashMap<>();
}
