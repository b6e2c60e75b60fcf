/*
 * Reports scanner usage as Google Analytics page views and events through the
 * JGoogleAnalyticsTracker library. The constructor reads the scanner version from a bundled
 * properties file. configure then picks the deployment environment and tracking ID from the server
 * URL and builds the tracker, while setInstanceId and setProxy adjust later requests. Each public
 * track method funnels into sendPageView or sendEvent, which attach the shared product, version,
 * instance, environment and report-type values as custom variables. While no tracker exists,
 * because configure was not called or chose the local case, every request is silently dropped.
 */
package com.telralix.insight.scan.ahc;

import com.dmurph.tracking.AnalyticsConfigData;
import com.dmurph.tracking.AnalyticsCustomVariable;
import com.dmurph.tracking.AnalyticsRequestData;
import com.dmurph.tracking.JGoogleAnalyticsTracker;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;

/**
 * Sends page views and events about scanner usage to Google Analytics.
 */
@Named
@Singleton
public class AnalyticsTracker
{
  public static final String REPORT_CODE_KEY = "report_code";

  public static final String PROPRIETARY_PACKAGES_KEY = "proprietary_packages";

  public static final String PROXY_KEY = "proxy";

  private static final String TRACKER_CATEGORY = "ac-scanner";

  private static final String ERROR_CATEGORY = "Errors";

  private static final String BASE_PATH = "/app-check/scanner";

  /**
   * Null until configure runs, and set back to null when the server URL is local or empty;
   * setProxy and both send methods test it for null.
   */
  private JGoogleAnalyticsTracker tracker;

  /**
   * An empty value here is skipped by addCustomVariable, so these defaults mean the matching
   * custom variable is simply not sent.
   */
  private String instanceId = "";

  private String productType = "AC";

  private String scannerVersion = "";

  private String deploymentEnv = "";

  @Inject
  AnalyticsTracker(final Logger logger) {
    try {
      // If the resource is absent, getResourceAsStream yields null and load fails, landing in the
      // catch below so the version stays empty.
      InputStream propStream = this.getClass().getResourceAsStream("/com/telralix/insight/scan/scanner.properties");
      Properties props = new Properties();
      props.load(propStream);
      propStream.close();
      scannerVersion = props.getProperty("version", "");
    }
    catch (Exception e) {
      logger.warn("Could not read Google Analytics configuration", e);
    }
  }

  public void configure(String serverUrl, String productType) {
    this.productType = productType;

    // A local or missing server URL yields no tracker at all, so development runs send nothing;
    // any URL that is neither local nor staging counts as production.
    if (serverUrl == null || serverUrl.isEmpty() || serverUrl.contains("://localhost")) {
      deploymentEnv = "dev";
      createTracker(null);
    } else if (serverUrl.contains("://staging.scanner.example")) {
      deploymentEnv = "dev";
      createTracker("UA-00000000-1");
    } else {
      deploymentEnv = "prod";
      createTracker("UA-00000000-2");
    }
  }

  private void createTracker(String analyticsId) {
    if (analyticsId == null || analyticsId.isEmpty()) {
      tracker = null;
    } else {
      AnalyticsConfigData config = new AnalyticsConfigData(analyticsId);

      tracker = new JGoogleAnalyticsTracker(
          config, JGoogleAnalyticsTracker.GoogleAnalyticsVersion.V_4_7_2);
    }
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  /**
   * Takes effect only if configure has already created a tracker; the proxy goes through a static
   * library method, so it applies to the library as a whole rather than to this tracker instance.
   */
  public void setProxy(String proxyHost, String proxyPort) {
    if (tracker != null) {
      synchronized (tracker) {
        Proxy proxy = Proxy.NO_PROXY;

        if (proxyHost != null && !proxyHost.isEmpty()) {
          int port = 80;
          try {
            // A null or non-numeric port keeps the default 80, e.g. host "proxy" with port "abc"
            // gives proxy:80.
            port = Integer.parseInt(proxyPort);
          } catch (Exception e) {
          }
          proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
        }

        JGoogleAnalyticsTracker.setProxy(proxy);
      }
    }
  }

  public void trackCliLaunch() {
    sendPageView(BASE_PATH + "/cli/launch", null);
  }

  public void trackDesktopLaunch() {
    sendPageView(BASE_PATH + "/desktop/launch", null);
  }

  public void trackMavenLaunch() {
    sendPageView(BASE_PATH + "/maven/launch", null);
  }

  public void trackScanStarted(String reportCode) {
    sendPageView(BASE_PATH + "/scan_started", reportTypeFor(reportCode));
    sendEvent(TRACKER_CATEGORY, "scan_started", null, reportTypeFor(reportCode));
  }

  public void trackScanUploadSuccess(String reportCode) {
    sendPageView(BASE_PATH + "/scan_upload_success", reportTypeFor(reportCode));
    sendEvent(TRACKER_CATEGORY, "scan_upload_success", null, reportTypeFor(reportCode));
  }

  public void trackScanNoInput(String reportCode) {
    sendPageView(BASE_PATH + "/scan_no_input", reportTypeFor(reportCode));
    sendEvent(TRACKER_CATEGORY, "scan_no_input", null, reportTypeFor(reportCode));
  }

  public void trackScannerFailure(Throwable t, String reportCode) {
    sendPageView(BASE_PATH + "/scanner_failure", reportTypeFor(reportCode));
    sendEvent(ERROR_CATEGORY, "scanner_failure", String.valueOf(t), reportTypeFor(reportCode));
  }

  /**
   * Only the parameter name is sent as the event label, never its value; a null or empty value
   * sends nothing.
   */
  public void trackOptionalParameters(String parameterName, String value, String reportCode) {
    if (value == null || value.isEmpty()) {
      return;
    }

    sendEvent(TRACKER_CATEGORY, "configured_optional_parameters", parameterName, reportTypeFor(reportCode));
  }

  public void trackDesktopHelp() {
    sendPageView(BASE_PATH + "/desktop/help", null);
  }

  public void trackSettingsFailure(Throwable t) {
    sendEvent(ERROR_CATEGORY, "scanner_settings_failure", String.valueOf(t), null);
  }

  private void sendPageView(String pageUrl, String reportType) {
    if (tracker != null) {
      AnalyticsRequestData request = new AnalyticsRequestData();
      request.setPageURL(pageUrl);
      addCustomVariables(request, reportType);
      tracker.makeCustomRequest(request);
    }
  }

  private void sendEvent(String category, String action, String label, String reportType) {
    if (tracker != null) {
      AnalyticsRequestData request = new AnalyticsRequestData();
      request.setEventCategory(category);
      request.setEventAction(action);
      request.setEventLabel(label);
      addCustomVariables(request, reportType);
      tracker.makeCustomRequest(request);
    }
  }

  /**
   * Each variable has a fixed slot from 1 to 5; slot 5 is left out for launch and help views
   * because they pass a null report type.
   */
  private void addCustomVariables(AnalyticsRequestData request, String reportType) {
    addCustomVariable(request, 1, "product-type", productType);
    addCustomVariable(request, 2, "scanner-version", scannerVersion);
    addCustomVariable(request, 3, "instance-id", instanceId);
    addCustomVariable(request, 4, "deployment-env", deploymentEnv);
    addCustomVariable(request, 5, "report-type", reportType);
  }

  private void addCustomVariable(AnalyticsRequestData request, int index, String name, String key) {
    if (key != null && !key.isEmpty()) {
      request.setCustomVariable(index, name, key, AnalyticsCustomVariable.Scope.PAGE);
    }
  }

  /**
   * Null or "" gives "freemium", while any non-empty code such as "ABC" gives "detail".
   */
  private String reportTypeFor(String reportCode) {
    return reportCode == null || reportCode.isEmpty() ? "freemium" : "detail";
  }
}
