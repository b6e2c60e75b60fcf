/*
 * Common part of upload requests: the server base URL that ScanSubmitter prefixes to each endpoint
 * path, the scan file that is always uploaded, and a log file that is sent only after attachLog
 * with a non-null file.
 */
package core;

import java.io.File;

public abstract class UploadRequest
{
  private final String serverUrl;

  private final File scanFile;

  private File logFile;

  protected UploadRequest(final String serverUrl, final File scanFile) {
    this.serverUrl = serverUrl;
    this.scanFile = scanFile;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public File getScanFile() {
    return scanFile;
  }

  public void attachLog(final File logFile) {
    this.logFile = logFile;
  }

  public File getLogFile() {
    return logFile;
  }
}
