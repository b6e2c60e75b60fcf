/*
 * Read-only view of the server's properties answer to a report call; each getter returns null when
 * the answer lacks its key.
 */
package core;

import java.util.Properties;

public class ReportResponse
{
  private final Properties answer;

  public ReportResponse(final Properties answer) {
    this.answer = answer;
  }

  public String getScanId() {
    return answer.getProperty("scanId");
  }

  public String getRecipient() {
    return answer.getProperty("recipient");
  }

  public String getSender() {
    return answer.getProperty("sender");
  }
}
