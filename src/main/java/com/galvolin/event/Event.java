package com.galvolin.event;

/**
 * Base class of every event sent through the EventManager. A handler method receives an event
 * when its {@link Handle} value is the event's class or one of its superclasses.
 */
public abstract class Event {
}
