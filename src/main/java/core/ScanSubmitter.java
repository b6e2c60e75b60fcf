/*
 * Builds multipart forms for three endpoints and posts them. validate sends only the report
 * fields, submitReport adds the scan file and optional log, and submitScan sends the files alone.
 * Each post builds a fresh HTTP client, routed through the request's proxy when it is a
 * ReportRequest with a proxy host, and closes it together with the response. The answer body is
 * parsed as properties text and wrapped in the matching response type.
 */
package core;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.google.common.base.Strings;

/**
 * Multipart POSTs to the Insight server. A 200 answer is read as properties; any other status throws
 * HttpResponseException with its code.
 */
@Named
@Singleton
public class ScanSubmitter
{
  public ReportResponse validate(final ReportRequest request) throws IOException {
    return new ReportResponse(post(request, "/api/report/validate", reportForm(request)));
  }

  public ReportResponse submitReport(final ReportRequest request) throws IOException {
    return new ReportResponse(post(request, "/api/report", addFiles(reportForm(request), request)));
  }

  public ScanResponse submitScan(final ScanRequest request) throws IOException {
    return new ScanResponse(post(request, "/api/scan", addFiles(MultipartEntityBuilder.create(), request)));
  }

  private static MultipartEntityBuilder reportForm(final ReportRequest request) {
    // A null mail address or credit is sent as an empty field, so both fields are always present.
    return MultipartEntityBuilder.create()
        .addTextBody("mailAddress", Strings.nullToEmpty(request.getMailAddress()))
        .addTextBody("reportCredit", Strings.nullToEmpty(request.getReportCredit()));
  }

  private static MultipartEntityBuilder addFiles(final MultipartEntityBuilder form, final UploadRequest request) {
    // The scan part is always named "scan"; the log part is added only when a log was attached.
    form.addBinaryBody("scan", request.getScanFile());
    if (request.getLogFile() != null) {
      form.addBinaryBody("log", request.getLogFile());
    }
    return form;
  }

  private Properties post(final UploadRequest request, final String path, final MultipartEntityBuilder form)
      throws IOException
  {
    HttpPost post = new HttpPost(request.getServerUrl() + path);
    post.setEntity(form.build());
    // Resources close in reverse order, the response first and then the client, even when the
    // status check throws.
    try (CloseableHttpClient client = clientFor(request); CloseableHttpResponse response = client.execute(post)) {
      int status = response.getStatusLine().getStatusCode();
      // Any other status, including other 2xx codes such as 201, throws here. A refused connection
      // instead surfaces from execute as a plain IOException.
      if (status != HttpStatus.SC_OK) {
        throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
      }
      Properties answer = new Properties();
      // The whole body is read as UTF-8 and parsed as key=value lines, so an empty body gives an
      // empty answer whose getters return null.
      answer.load(new StringReader(EntityUtils.toString(response.getEntity(), "UTF-8")));
      return answer;
    }
  }

  private static CloseableHttpClient clientFor(final UploadRequest request) {
    HttpClientBuilder builder = HttpClients.custom();
    if (request instanceof ReportRequest) {
      ReportRequest report = (ReportRequest) request;
      // Only a ReportRequest with a non-empty host goes through a proxy; a ScanRequest always
      // connects directly.
      if (!Strings.isNullOrEmpty(report.getProxyHost())) {
        builder.setProxy(new HttpHost(report.getProxyHost(), report.getProxyPort()));
        Credentials credentials = report.getProxyCredentials();
        if (credentials != null && !Strings.isNullOrEmpty(credentials.getUsername())) {
          BasicCredentialsProvider provider = new BasicCredentialsProvider();
          // The AuthScope limits the credentials to the proxy's host and port, so they are offered
          // to the proxy and not to the server.
          provider.setCredentials(new AuthScope(report.getProxyHost(), report.getProxyPort()),
                                  new UsernamePasswordCredentials(credentials.getUsername(), credentials.getPassword()));
          builder.setDefaultCredentialsProvider(provider);
        }
      }
    }
    return builder.build();
  }
}
