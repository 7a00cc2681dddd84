package com.galvolin.event;

/**
 * Sent when the platform is released.
 */
public class PlatformReleaseEvent extends Event {
}
