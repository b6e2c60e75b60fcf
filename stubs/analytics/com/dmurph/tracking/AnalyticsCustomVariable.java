/*
 * Stand-in for the analytics client (outside code), part of stubs/analytics.
 */
package com.dmurph.tracking;

public class AnalyticsCustomVariable
{
  public enum Scope
  {
    PAGE(3);

    final int code;

    Scope(final int code) {
      this.code = code;
    }
  }

  final String name;

  final String value;

  final Scope scope;

  AnalyticsCustomVariable(final String name, final String value, final Scope scope) {
    this.name = name;
    this.value = value;
    this.scope = scope;
  }
}
