package com.galvolin.event.handler;

/**
 * Marker of an object registered with the EventManager. Its methods annotated with
 * {@link com.galvolin.event.Handle}, private ones and inherited ones included, receive the events.
 */
public interface EventHandler {
}
