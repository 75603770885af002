// Stand-in helper: renames a key of a LinkedHashMap in place, keeping its order.
package javax.baja.sys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class LinkedHashMap2
{
  static <V> void rename(LinkedHashMap<String, V> map, String from, String to)
  {
    ArrayList<Map.Entry<String, V>> entries = new ArrayList<>(map.entrySet());
    map.clear();
    for (Map.Entry<String, V> e : entries) map.put(e.getKey().equals(from) ? to : e.getKey(), e.getValue());
  }
}
