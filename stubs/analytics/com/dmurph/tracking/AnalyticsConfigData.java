/*
 * Stand-in for the analytics client (outside code), part of stubs/analytics: the served client
 * lacks custom variables, so this folder replaces it with the members AnalyticsTracker calls.
 */
package com.dmurph.tracking;

public class AnalyticsConfigData
{
  final String trackingCode;

  public AnalyticsConfigData(final String trackingCode) {
    this.trackingCode = trackingCode;
  }
}
