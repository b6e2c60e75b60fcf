/*
 * Checks that ScannerSettings keeps its values under the node passed in settings(). Because
 * settings() builds a new instance on each call, a value read back through a later instance shows
 * that it outlived the instance that set it. The @After method clears that node, so no test sees
 * another test's values.
 */
package com.telralix.insight.scan.ahc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ScannerSettingsTest
{
  // A new ScannerSettings on the test's own node.
  private static ScannerSettings settings() {
    return new ScannerSettings(LoggerFactory.getLogger("test"), new AnalyticsTracker(LoggerFactory.getLogger("test")),
                               "/com/telralix/insight/test");
  }

  @After
  public void clear() {
    settings().clear();
  }

  @Test
  public void tosAcceptanceIsStored() {
    settings().setTosAccepted(true);
    assertTrue(settings().isTosAccepted());
  }

  @Test
  public void instanceIdIsCreatedOnceAndKept() {
    ScannerSettings first = settings();
    String instanceId = first.getInstanceId();
    // The new id must be 32 lowercase hex digits.
    assertTrue(instanceId.matches("[0-9a-f]{32}"));
    ScannerSettings second = settings();
    assertEquals(instanceId, second.getInstanceId());
    // Only the instance that generated the id reports it as created, because the second instance
    // found it already stored.
    assertTrue(first.isInstanceIdCreated());
    assertFalse(second.isInstanceIdCreated());
  }

  @Test
  public void proxyIsStoredAsHostAndPort() {
    settings().setSetting(ScannerSettings.PROXY_KEY, "host:8080");
    ScannerSettings settings = settings();
    assertEquals("host:8080", settings.getSetting(ScannerSettings.PROXY_KEY));
    // Writing the same value again must not count as a change.
    settings.setSetting(ScannerSettings.PROXY_KEY, "host:8080");
    assertFalse(settings.isSettingChanged());
    // Dropping the port counts as a change and leaves no port value stored.
    settings.setSetting(ScannerSettings.PROXY_KEY, "host");
    assertTrue(settings.isSettingChanged());
    assertNull(settings.getSetting(ScannerSettings.PROXY_PORT_KEY));
    assertEquals("host", settings.getSetting(ScannerSettings.PROXY_KEY));
  }

  @Test
  public void clearRemovesEveryValue() {
    settings().setSetting(ScannerSettings.MAIL_ADDRESS_KEY, "me@example.com");
    settings().clear();
    assertNull(settings().getSetting(ScannerSettings.MAIL_ADDRESS_KEY));
  }
}
