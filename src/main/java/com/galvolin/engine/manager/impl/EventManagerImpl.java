package com.galvolin.engine.manager.impl;

import com.galvolin.engine.GalvolinRunConfig;
import com.galvolin.engine.manager.EventManager;
import com.galvolin.event.Event;
import com.galvolin.event.Handle;
import com.galvolin.event.handler.EventHandler;
import com.galvolin.event.handler.OnceEventHandler;
import com.galvolin.utils.Debug;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events synchronously on the calling thread. Each handler's {@link Handle} methods,
 * private and inherited ones included, receive the events of their type and its subclasses.
 * Dispatch runs over a snapshot, so handlers may register or unregister while it runs. A
 * {@link OnceEventHandler} is removed as soon as one of its methods receives an event.
 */
public class EventManagerImpl implements EventManager {

	private final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

	@Override
	public void init(GalvolinRunConfig config) {
	}

	/**
	 * Drops every handler, so release must come after the last event (e.g. PlatformReleaseEvent).
	 */
	@Override
	public void release() {
		handlers.clear();
	}

	@Override
	public void registerEventHandler(EventHandler handler) {
		// Null and already registered handlers are ignored.
		if (handler != null) {
			handlers.addIfAbsent(handler);
		}
	}

	@Override
	public void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	@Override
	public <T extends Event> void dispatchEvent(T event) {
		Debug.d("EventManager", "dispatchEvent " + event.getClass().getSimpleName());
		// The iterator of a CopyOnWriteArrayList is a snapshot.
		for (EventHandler handler : handlers) {
			List<Method> methods = new ArrayList<Method>();
			for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					Handle handle = m.getAnnotation(Handle.class);
					if (handle != null && handle.value().isAssignableFrom(event.getClass())) {
						methods.add(m);
					}
				}
			}
			if (methods.isEmpty()) {
				continue;
			}
			// Removed before the call, so an event sent from inside the callback does not reach
			// it again. If it is already gone (removed meanwhile), it gets nothing.
			if (handler instanceof OnceEventHandler && !handlers.remove(handler)) {
				continue;
			}
			for (Method m : methods) {
				try {
					m.setAccessible(true);
					m.invoke(handler, event);
				} catch (Exception e) {
					// A failing handler is logged and the others still receive the event.
					Debug.w("EventManager", e);
				}
			}
		}
	}
}
