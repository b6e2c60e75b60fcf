/*
 * Stand-in for the analytics client (outside code), part of stubs/analytics.
 */
package com.dmurph.tracking;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Setters only store; custom variables sort by slot, and a reused slot replaces the old.
 */
public class AnalyticsRequestData
{
  String pageURL;

  String eventCategory;

  String eventAction;

  String eventLabel;

  final SortedMap<Integer, AnalyticsCustomVariable> customVariables = new TreeMap<Integer, AnalyticsCustomVariable>();

  public void setPageURL(final String pageURL) {
    this.pageURL = pageURL;
  }

  public void setEventCategory(final String eventCategory) {
    this.eventCategory = eventCategory;
  }

  public void setEventAction(final String eventAction) {
    this.eventAction = eventAction;
  }

  public void setEventLabel(final String eventLabel) {
    this.eventLabel = eventLabel;
  }

  public void setCustomVariable(final int slot, final String name, final String value,
                                final AnalyticsCustomVariable.Scope scope)
  {
    customVariables.put(slot, new AnalyticsCustomVariable(name, value, scope));
  }
}
