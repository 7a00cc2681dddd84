/*
 * Contract for registering, removing and dispatching event handlers, with init and release
 * inherited from Lifecycle2.
 */
package com.galvolin.engine.manager;

import com.galvolin.event.Event;
import com.galvolin.event.handler.EventHandler;

public interface EventManager extends Lifecycle2 {

	void unregisterEventHandler(EventHandler handler);

	<T extends Event> void dispatchEvent(T event);

	void registerEventHandler(EventHandler handler);

}
