package com.galvolin.event.exevent;

import com.galvolin.event.Event;

/**
 * Sent from the game activity's onStop.
 */
public class ActivityStopEvent extends Event {
}
