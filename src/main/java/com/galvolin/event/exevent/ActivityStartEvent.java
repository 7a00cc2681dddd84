package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onStart.
 */
public class ActivityStartEvent extends Event {
}
