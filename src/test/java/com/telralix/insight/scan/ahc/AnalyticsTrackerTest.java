/*
 * Checks scan-start tracking against a local HTTP server that acts as the tracker's proxy and
 * records every decoded request URI. No request is expected while the tracker is configured for a
 * localhost server. Two requests are expected after switching to the other server URL with an
 * instance id set.
 */
package com.telralix.insight.scan.ahc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AnalyticsTrackerTest
{
  @Test
  public void scanStartSendsPageViewAndEventThroughProxy() throws Exception {
    // The handler runs on the server's threads, so the list must tolerate adds from another
    // thread.
    final List<String> requests = new CopyOnWriteArrayList<String>();
    // Port 0 picks a free port, which is read back later for setProxy.
    HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    proxy.createContext("/", exchange -> {
      requests.add(URLDecoder.decode(exchange.getRequestURI().toString(), "UTF-8"));
      // A length of -1 sends status 200 with no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    proxy.start();
    AnalyticsTracker tracker = ScanExample.wire().getInstance(AnalyticsTracker.class);
    tracker.configure("https://insight.example.com", "AC");
    tracker.setProxy("127.0.0.1", String.valueOf(proxy.getAddress().getPort()));

    tracker.configure("http://localhost:8080", "AC");
    tracker.trackScanStarted("code");
    assertEquals(0, requests.size());

    tracker.configure("https://insight.example.com", "AC");
    tracker.setInstanceId("instance-1");
    tracker.trackScanStarted("code");
    // Requests are counted after the server stops, so the test expects both to have arrived by the
    // time trackScanStarted returned.
    proxy.stop(0);

    // Custom-value block that both requests must carry, including the "AC" code passed to
    // configure and the instance id.
    String values = "9\\(1!AC\\*2!\\d[^*]*\\*3!instance-1\\*4!prod\\*5!detail\\)";
    assertEquals(2, requests.size());
    // The first request is the page view for the scan start path, and the second is the matching
    // event.
    assertTrue(requests.get(0), requests.get(0).matches(".*utmp=/app-check/scanner/scan_started&.*" + values + ".*"));
    assertTrue(requests.get(1), requests.get(1).matches(".*utmt=event&utme=5\\(ac-scanner\\*scan_started\\).*" + values + ".*"));
  }
}
