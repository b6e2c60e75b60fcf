/*
 * Stand-in for the analytics client (outside code), part of stubs/analytics. It really sends each
 * request as a GET of the GA 4.7.2 pixel URL, through the proxy set last.
 */
package com.dmurph.tracking;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGoogleAnalyticsTracker
{
  public enum GoogleAnalyticsVersion
  {
    V_4_7_2
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(JGoogleAnalyticsTracker.class);

  private static volatile Proxy proxy = Proxy.NO_PROXY;

  private final AnalyticsConfigData config;

  /**
   * In this stub the version argument is ignored, unlike the library's tracker, which uses it to
   * choose the URL builder for its requests.
   */
  public JGoogleAnalyticsTracker(final AnalyticsConfigData config, final GoogleAnalyticsVersion version) {
    this.config = config;
  }

  public static void setProxy(final Proxy proxy) {
    JGoogleAnalyticsTracker.proxy = proxy;
  }

  public void makeCustomRequest(final AnalyticsRequestData request) {
    String utme = "";
    if (request.eventAction != null) {
      utme = "5(" + escape(request.eventCategory) + '*' + escape(request.eventAction)
          + (request.eventLabel == null ? "" : '*' + escape(request.eventLabel)) + ')';
    }
    if (!request.customVariables.isEmpty()) {
      String names = "";
      String values = "";
      String scopes = "";
      for (Map.Entry<Integer, AnalyticsCustomVariable> entry : request.customVariables.entrySet()) {
        String slot = (names.isEmpty() ? "" : "*") + entry.getKey() + '!';
        names += slot + escape(entry.getValue().name);
        values += slot + escape(entry.getValue().value);
        scopes += slot + entry.getValue().scope.code;
      }
      utme += "8(" + names + ")9(" + values + ")11(" + scopes + ')';
    }
    try {
      String url = "http://www.google-analytics.com/__utm.gif?utmwv=4.7.2&utmn=" + (int) (Math.random() * Integer.MAX_VALUE)
          + "&utmac=" + URLEncoder.encode(config.trackingCode, "UTF-8")
          + (request.pageURL == null ? "" : "&utmp=" + URLEncoder.encode(request.pageURL, "UTF-8"))
          + (request.eventAction == null ? "" : "&utmt=event")
          + (utme.isEmpty() ? "" : "&utme=" + URLEncoder.encode(utme, "UTF-8"));
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
      LOGGER.debug("Analytics answered {}", connection.getResponseCode());
      connection.disconnect();
    }
    catch (IOException e) {
      LOGGER.warn("Could not send analytics request: {}", e.getMessage());
    }
  }

  /**
   * The utme notation escapes ' ) * ! as '0 '1 '2 '3.
   */
  private static String escape(final String text) {
    return text.replace("'", "'0").replace(")", "'1").replace("*", "'2").replace("!", "'3");
  }
}
