/*
 * Reads the two upload switches once from the configuration. Each is true only for "true" in any
 * case, and false when absent or set to any other text; an existing instance does not see later
 * property changes.
 */
package core;

import java.util.Properties;

public class UploadOptions
{
  public final boolean uploadDisabled;

  public final boolean logUploadDisabled;

  public UploadOptions(final ScanConfig config) {
    Properties properties = config.getProperties();
    uploadDisabled = Boolean.parseBoolean(properties.getProperty("uploadDisabled"));
    logUploadDisabled = Boolean.parseBoolean(properties.getProperty("logUploadDisabled"));
  }
}
