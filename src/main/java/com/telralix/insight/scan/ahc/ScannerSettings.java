/*
 * Stores scanner settings in the user's Java Preferences under a configurable node path, looking
 * the node up afresh for each operation. Values that setSetting actually changes are flushed at
 * once and raise a changed flag, and the virtual proxy key is split into and joined from separate
 * host and port entries. The instance ID is created and persisted on first request, and flush
 * failures are reported to the analytics tracker rather than logged.
 */
package com.telralix.insight.scan.ahc;

import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;

/**
 * Provides unified access to (local) persistent scanner settings.
 */
@Named
@Singleton
public class ScannerSettings
{

  private static final String INSTANCE_ID_KEY = "instanceId";

  private static final String TOS_ACCEPTANCE_KEY = "tosAcceptance";

  public static final String MAIL_ADDRESS_KEY = "mailAddress";

  public static final String REPORT_CREDIT_KEY = "reportCredit";

  public static final String PROXY_KEY = "proxy";

  public static final String PROXY_HOST_KEY = "proxy.host";

  public static final String PROXY_PORT_KEY = "proxy.port";

  public static final String PROXY_USER_KEY = "proxy.user";

  public static final String PROPRIETARY_PACKAGES_KEY = "proprietaryPackages";

  private final Logger logger;

  private final AnalyticsTracker tracker;

  private final String nodePath;

  /**
   * True only if this object generated the ID itself, not when one was already stored.
   */
  private boolean instanceIdCreated;

  private boolean settingChanged;

  @Inject
  public ScannerSettings(final Logger logger, final AnalyticsTracker tracker,
                         @Named("${insight.settings.nodepath:-/com/telralix/insight/ac}") final String nodePath)
  {
    this.logger = logger;
    this.tracker = tracker;
    this.nodePath = nodePath;
  }

  private Preferences nodePreferences() {
    return Preferences.userRoot().node(nodePath);
  }

  public boolean isTosAccepted() {
    return nodePreferences().getBoolean(TOS_ACCEPTANCE_KEY, false);
  }

  public void setTosAccepted(final boolean isTosAccepted) {
    nodePreferences().putBoolean(TOS_ACCEPTANCE_KEY, isTosAccepted);
  }

  public String getInstanceId() {
    final Preferences nodePrefs = nodePreferences();

    String instanceId = nodePrefs.get(INSTANCE_ID_KEY, "");
    if (instanceId.isEmpty()) {
      instanceIdCreated = true;
      // A random UUID without its four dashes, giving 32 hex characters.
      instanceId = UUID.randomUUID().toString().replace("-", "");
      nodePrefs.put(INSTANCE_ID_KEY, instanceId);
      flushPreferences(nodePrefs);
    }

    return instanceId;
  }

  public void clear() {
    try {
      nodePreferences().removeNode();
    }
    catch (BackingStoreException e) {
      logger.warn("Could not clear settings", e);
    }
  }

  public boolean isInstanceIdCreated() {
    // Calls getInstanceId first so the flag reflects whether an ID had to be created.
    getInstanceId();
    return instanceIdCreated;
  }

  public boolean isSettingChanged() {
    return settingChanged;
  }

  public String getSetting(final String key) {
    if (PROXY_KEY.equals(key)) {
      // The proxy key is never stored itself but rebuilt from host and port, e.g. "proxy" and
      // "8080" give "proxy:8080", and a host without a port gives just the host.
      return formatProxy(getSetting(PROXY_HOST_KEY), getSetting(PROXY_PORT_KEY));
    }
    return nodePreferences().get(key, null);
  }

  public void setSetting(final String key, final String value) {
    if (PROXY_KEY.equals(key)) {
      // Recursing per component means an absent port, as in "proxy", stores null and so removes
      // the old port; a null or empty value removes both.
      final String[] components = parseProxy(value);
      setSetting(PROXY_HOST_KEY, components[0]);
      setSetting(PROXY_PORT_KEY, components[1]);
    }
    else {
      final String oldValue = getSetting(key);
      // Only real changes are written and flagged, with null handled on either side.
      if (oldValue == null ? value != null : !oldValue.equals(value)) {
        settingChanged = true;
        storeSetting(key, value);
      }
    }
  }

  private void storeSetting(final String key, final String value) {
    final Preferences nodePrefs = nodePreferences();
    if (value == null) {
      nodePrefs.remove(key);
    }
    else {
      nodePrefs.put(key, value);
    }
    flushPreferences(nodePrefs);
  }

  private void flushPreferences(final Preferences nodePrefs) {
    try {
      nodePrefs.flush();
    }
    catch (BackingStoreException e) {
      // Flush failures go to analytics as settings failures instead of the log.
      tracker.trackSettingsFailure(e);
    }
  }

  private String[] parseProxy(final String proxy) {
    final String[] components = new String[2];

    if (proxy != null && !proxy.isEmpty()) {
      // Splits at the last colon: "host:8080" gives host "host" and port "8080".
      final int idx = proxy.lastIndexOf(':');
      if (idx < 0) {
        components[0] = proxy;
      }
      else {
        components[0] = proxy.substring(0, idx);
        components[1] = proxy.substring(idx + 1);
      }
    }

    return components;
  }

  private String formatProxy(final String host, final String port) {
    String proxy = host;
    if (host != null && !host.isEmpty()) {
      if (port != null && !port.isEmpty()) {
        proxy += ':' + port;
      }
    }
    return proxy;
  }
}
