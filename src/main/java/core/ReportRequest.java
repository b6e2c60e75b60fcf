/*
 * Upload request for the report endpoints, adding the mail address and report credit that are sent
 * as form fields, plus an optional proxy. Until setProxy is called, the host is null, the port is
 * 0 and the credentials are null. ScanSubmitter uses a proxy only when its host is non-empty, and
 * adds credentials only when the user name is non-empty.
 */
package core;

import java.io.File;

public class ReportRequest
    extends UploadRequest
{
  private final String mailAddress;

  private final String reportCredit;

  private String proxyHost;

  private int proxyPort;

  private Credentials proxyCredentials;

  public ReportRequest(final String serverUrl, final File scanFile, final String mailAddress,
                       final String reportCredit)
  {
    super(serverUrl, scanFile);
    this.mailAddress = mailAddress;
    this.reportCredit = reportCredit;
  }

  public String getMailAddress() {
    return mailAddress;
  }

  public String getReportCredit() {
    return reportCredit;
  }

  public void setProxy(final String host, final int port, final Credentials credentials) {
    this.proxyHost = host;
    this.proxyPort = port;
    this.proxyCredentials = credentials;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public Credentials getProxyCredentials() {
    return proxyCredentials;
  }
}
