/*
 * Read-only view of the server's answer to a scan upload, giving the scan id and the scan URL; a
 * missing key reads as null.
 */
package core;

import java.util.Properties;

public class ScanResponse
{
  private final Properties answer;

  public ScanResponse(final Properties answer) {
    this.answer = answer;
  }

  public String getScanId() {
    return answer.getProperty("scanId");
  }

  public String getScanUrl() {
    return answer.getProperty("scanUrl");
  }
}
