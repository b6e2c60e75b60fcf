/*
 * Groups local paths by content hash: each SHA-1 maps to a sorted set of paths, so identical files
 * share one key and a repeated path is kept only once. Both levels are sorted, so iteration runs
 * by hash and then by path.
 */
package core;

import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class LookupTable
{
  private final SortedMap<String, SortedSet<String>> entries = new TreeMap<String, SortedSet<String>>();

  public void put(final String sha1, final String path) {
    SortedSet<String> paths = entries.get(sha1);
    if (paths == null) {
      paths = new TreeSet<String>();
      entries.put(sha1, paths);
    }
    paths.add(path);
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * Returns the live map, not a copy, and LookupTableWriter iterates it directly.
   */
  public SortedMap<String, SortedSet<String>> getEntries() {
    return entries;
  }
}
