/*
 * A shared Guava event bus: publish posts an event on the caller's thread to each subscriber
 * registered for its type.
 */
package core;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.eventbus.EventBus;

@Named
@Singleton
public class EventPublisher
    extends EventBus
{
  public void publish(final Object event) {
    post(event);
  }
}
