package com.galvolin.event.handler;

/**
 * Marker of a handler that the EventManager removes after the first event it handles.
 */
public interface OnceEventHandler extends EventHandler {
}
