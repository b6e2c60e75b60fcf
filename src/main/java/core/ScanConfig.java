/*
 * Pairs the loaded settings with the target files of a scan and decides, from the fileIncludes and
 * fileExcludes settings, which relative paths get hashed.
 */
package core;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

public class ScanConfig
{
  private final Properties properties;

  private final List<File> targets;

  public ScanConfig(final Properties properties, final List<File> targets) {
    this.properties = properties;
    this.targets = targets;
  }

  public Properties getProperties() {
    return properties;
  }

  public List<File> getTargets() {
    return targets;
  }

  /**
   * A path is included when it matches one comma-separated glob of fileIncludes (or that is unset)
   * and none of fileExcludes.
   */
  public boolean isFileIncluded(final String relativePath) {
    String includes = properties.getProperty("fileIncludes");
    // Example: with fileIncludes "**.xml,**.properties" and fileExcludes "**.tmp", "conf/a.xml" is
    // included and "a.tmp" is not. If fileIncludes is set to "", it matches nothing, so every path
    // is left out.
    return (includes == null || matches(includes, relativePath))
        && !matches(properties.getProperty("fileExcludes"), relativePath);
  }

  private static boolean matches(final String globs, final String path) {
    if (globs != null) {
      // Globs use the default file system's matcher, where "*" stays within one path element and
      // "**" crosses "/". Blank items, as in "a,,b", are skipped.
      for (String glob : globs.split(",")) {
        if (!glob.trim().isEmpty()
            && FileSystems.getDefault().getPathMatcher("glob:" + glob.trim()).matches(Paths.get(path))) {
          return true;
        }
      }
    }
    return false;
  }
}
