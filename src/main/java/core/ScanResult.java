/*
 * Holds one scan's configuration, its application name and a summary created with it, so each new
 * ScanResult starts with zero counts. The application name may be null.
 */
package core;

public class ScanResult
{
  private final ScanConfig configuration;

  private final String application;

  private final ScanSummary summary = new ScanSummary();

  public ScanResult(final ScanConfig configuration, final String application) {
    this.configuration = configuration;
    this.application = application;
  }

  public ScanConfig getConfiguration() {
    return configuration;
  }

  public String getApplication() {
    return application;
  }

  public ScanSummary getSummary() {
    return summary;
  }
}
